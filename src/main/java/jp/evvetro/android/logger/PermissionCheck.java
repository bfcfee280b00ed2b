/*
 * Reports whether this app or its calling process holds a given permission, by comparing
 * checkCallingOrSelfPermission with PERMISSION_GRANTED.
 */
package jp.evvetro.android.logger;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission check of the logger.
 */
final class PermissionCheck {

    private PermissionCheck() {
    }

    /**
     * Whether the app holds the permission.
     */
    static boolean isGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

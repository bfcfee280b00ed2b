package jp.evvetro.android.logger;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission check of the logger.
 */
final class b_2 {

    private b_2() {
    }

    /**
     * Whether the app holds the permission.
     */
    static boolean a(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Writes the older SDK's errors to the Android error log under the tag "PPLogger", prefixed with
 * the app's package name.
 */
package jp.evvetro.android.f;

import android.content.Context;
import android.util.Log;

/**
 * Error log of the older SDK.
 */
public final class ErrorLog {
    private static final String TAG = "PPLogger";

    private ErrorLog() {
    }

    public static void log(Context context, String message) {
        Log.e(TAG, context.getPackageName() + ": " + message);
    }
}

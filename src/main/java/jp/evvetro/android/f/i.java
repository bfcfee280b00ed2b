package jp.evvetro.android.f;

import android.content.Context;
import android.util.Log;

/**
 * Error log of the older SDK.
 */
public final class i {
    private static final String TAG = "PPLogger";

    private i() {
    }

    public static void a(Context context, String message) {
        Log.e(TAG, context.getPackageName() + ": " + message);
    }
}

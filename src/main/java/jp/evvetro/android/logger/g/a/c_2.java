package jp.evvetro.android.logger.g.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the logger's "sys" switches are still to be reset to the app's defaults: true until the
 * first reset has gone through.
 */
public final class c_2 {
    private static final String KEY_INIT = "sys_init";
    private final SharedPreferences mPrefs;

    public c_2(Context context) {
        mPrefs = context.getSharedPreferences(a_2.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean a() {
        return mPrefs.getBoolean(KEY_INIT, true);
    }

    public void b(boolean init) {
        mPrefs.edit().putBoolean(KEY_INIT, init).commit();
    }
}

/*
 * Keeps the one-time "sys_init" flag in the same preferences file as LoggerCache.
 */
package jp.evvetro.android.logger.g.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the logger's "sys" switches are still to be reset to the app's defaults: true until the
 * first reset has gone through.
 */
public final class SysInitFlag {
    private static final String KEY_INIT = "sys_init";
    private final SharedPreferences mPrefs;

    public SysInitFlag(Context context) {
        mPrefs = context.getSharedPreferences(LoggerCache.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isInitNeeded() {
        // A fresh install has no entry, so the default of true asks for the reset.
        return mPrefs.getBoolean(KEY_INIT, true);
    }

    public void setInitNeeded(boolean init) {
        // commit writes synchronously, so a later read sees the new flag at once.
        mPrefs.edit().putBoolean(KEY_INIT, init).commit();
    }
}

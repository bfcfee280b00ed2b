/*
 * Stores times in milliseconds under string keys in the "pplogger_cache" preferences file, which
 * SysInitFlag also uses.
 */
package jp.evvetro.android.logger.g.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logger's cache of times (ms), such as when each kind of job last ran.
 */
public final class LoggerCache {
    static final String PREFS_NAME = "pplogger_cache";
    private final SharedPreferences mPrefs;

    public LoggerCache(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putTime(String key, long time) {
        // commit writes synchronously, so the time is on disk when putTime returns.
        mPrefs.edit().putLong(key, time).commit();
    }
}

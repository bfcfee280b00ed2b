package jp.evvetro.android.logger.g.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logger's cache of times (ms), such as when each kind of job last ran.
 */
public final class a_2 {
    static final String PREFS_NAME = "pplogger_cache";
    private final SharedPreferences mPrefs;

    public a_2(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void a(String key, long time) {
        mPrefs.edit().putLong(key, time).commit();
    }
}

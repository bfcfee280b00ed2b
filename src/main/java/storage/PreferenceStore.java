/*
 * Hands out PreferenceManager's default SharedPreferences, so callers that pass any Context of the
 * app get the same preference file.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences: the login, news, welcome and terms values that the screens share. The same
 * store as prefs.PreferenceStore, so a value written through one is read through the other.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

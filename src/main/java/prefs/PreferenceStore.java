/*
 * Gives the terms page and the message sheet the app's preferences by delegating to
 * storage.PreferenceStore, so both packages return the default shared preferences.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, under the name the terms page and the message sheet use: the same store
 * as storage.PreferenceStore.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return storage.PreferenceStore.getPreferences(context);
    }
}

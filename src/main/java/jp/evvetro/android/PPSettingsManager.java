package jp.evvetro.android;

import android.content.Context;

/**
 * Settings of the older SDK generation, called statically with a Context by the older screens
 * (STP010, SOT010).
 */
public final class PPSettingsManager {

    private PPSettingsManager() {
    }

    /**
     * Turns the SDK's notifications on or off.
     */
    public static void setIsActiveNotification(Context context, boolean isActive) {
    }

    /**
     * Stores the app's own value (the profile id STP010 passes) for the SDK's logs.
     */
    public static void setAppValue(Context context, String value) {
    }
}

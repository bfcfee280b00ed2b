/*
 * Stores the older screens' notification switch and app value in the logger configuration through
 * PPLoggerCfgManager, using the application context. Each call writes at once; nothing is cached
 * here.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.logger.PPLoggerCfgManager;

/**
 * Settings of the older SDK generation, called statically with a Context by the older screens
 * (STP010, SOT010). They are kept in the logger's configuration, where its task reads them: the
 * notification switch in "sys", the app value in "userdata" (both go into the user visit log).
 */
public final class PPSettingsManager {
    static final String KEY_NOTIFICATION = "notification";
    static final String KEY_APP_VALUE = "app_value";

    private PPSettingsManager() {
    }

    /**
     * Turns the SDK's notifications on or off.
     */
    public static void setIsActiveNotification(Context context, boolean isActive) {
        // Unlike the monitoring switches, this one leaves the alarm alone. The value is read when
        // the next user log is written.
        PPLoggerCfgManager.getManager(context.getApplicationContext()).setSysValue(KEY_NOTIFICATION, isActive);
    }

    /**
     * Stores the app's own value (the profile id STP010 passes) for the SDK's logs.
     */
    public static void setAppValue(Context context, String value) {
        // The user log copies every "userdata" entry, so this value goes into it.
        PPLoggerCfgManager.getManager(context.getApplicationContext()).setUserData(KEY_APP_VALUE, value);
    }
}

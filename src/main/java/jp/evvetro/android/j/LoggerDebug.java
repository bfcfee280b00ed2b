/*
 * Reads the logger's debug switch from the app's bool resource through LoggerSettings; a resource
 * the app does not define reads as off.
 */
package jp.evvetro.android.j;

import android.content.Context;

/**
 * The logger's debug switch, an app setting (bool resource "pplogger_debug").
 */
public final class LoggerDebug {

    private LoggerDebug() {
    }

    public static boolean isEnabled(Context context) {
        return jp.evvetro.android.j.a.LoggerSettings.getBoolean(context, "debug");
    }
}

/*
 * Writes a message to the Android debug log under the given tag.
 */
package jp.co.welsalor.tapps.util;

import android.util.Log;

/**
 * The screens' debug log.
 */
public class AppLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}

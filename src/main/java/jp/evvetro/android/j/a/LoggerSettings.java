/*
 * Looks up app settings by name at run time with Resources.getIdentifier, so this code needs no
 * compile-time reference to the app's R class.
 */
package jp.evvetro.android.j.a;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's settings for the logger: resources named "pplogger_" + key
 * (res/values/ppsdk_legacy.xml). A setting the app does not define reads as off, or as the default
 * passed in.
 */
public final class LoggerSettings {
    private static final String PREFIX = "pplogger_";

    private LoggerSettings() {
    }

    /**
     * The app's switch for the key (a bool resource).
     */
    public static boolean getBoolean(Context context, String key) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists, and the && then yields false
        // without calling getBoolean.
        int id = res.getIdentifier(PREFIX + key, "bool", context.getPackageName());
        return id != 0 && res.getBoolean(id);
    }

    /**
     * The app's value for the key (an integer resource), else the default.
     */
    public static long getLong(Context context, String key, long defaultValue) {
        Resources res = context.getResources();
        int id = res.getIdentifier(PREFIX + key, "integer", context.getPackageName());
        // Example: for a key the app does not define, getLong(context, key, 15) returns 15. A
        // defined int resource is widened to long.
        return id == 0 ? defaultValue : res.getInteger(id);
    }

    /**
     * Whether the app lets the logger update its areas.
     */
    public static boolean isAreaUpdateEnabled(Context context) {
        return getBoolean(context, "area_update");
    }
}

/*
 * Switches the older SDK's geofence and beacon data sources on and off in the logger
 * configuration. It then reschedules the logger alarm so the change takes effect from the next
 * run. All four public calls go through setSource, each with its fixed key.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.logger.PPLoggerCfgManager;

/**
 * Entry of the older SDK generation, called statically with a Context by the older screens
 * (STP010, SOT010): geofence and beacon monitoring started and stopped. Each switches its data
 * source of the logger ("vl_area", "vl_beacon") and sets the logger's alarm for its next run.
 */
public final class PPSDKManager {
    static final String KEY_GEOFENCE = "vl_area";
    static final String KEY_BEACON = "vl_beacon";

    private PPSDKManager() {
    }

    public static void startGeofenceMonitoring(Context context) {
        setSource(context, KEY_GEOFENCE, true);
    }

    public static void stopGeofenceMonitoring(Context context) {
        setSource(context, KEY_GEOFENCE, false);
    }

    public static void startBeaconDetection(Context context) {
        setSource(context, KEY_BEACON, true);
    }

    public static void stopBeaconDetection(Context context) {
        setSource(context, KEY_BEACON, false);
    }

    /**
     * The area source refuses to be switched on without a location permission
     * (IllegalArgumentException): then it stays as it is, and the screens carry on.
     */
    private static void setSource(Context context, String key, boolean enabled) {
        // The configuration and the alarm both get the application context, whichever screen made
        // the call.
        Context appContext = context.getApplicationContext();
        try {
            PPLoggerCfgManager.getManager(appContext).setSysValue(key, enabled);
        } catch (IllegalArgumentException e) {
            jp.evvetro.android.f.ErrorLog.log(appContext, jp.evvetro.android.e.a.ExceptionText.of(e));
            // Returning here skips the reschedule, so a refused switch leaves the alarm as it was.
            return;
        }
        // Runs after every accepted switch, so the alarm follows the new set of sources, or is
        // cancelled when none is left on.
        jp.evvetro.android.logger.LoggerAlarm.scheduleNext(appContext);
    }
}

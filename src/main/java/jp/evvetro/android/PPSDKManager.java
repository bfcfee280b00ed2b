package jp.evvetro.android;

import android.content.Context;

/**
 * Entry of the older SDK generation, called statically with a Context by the older screens
 * (STP010, SOT010): geofence and beacon monitoring started and stopped.
 */
public final class PPSDKManager {

    private PPSDKManager() {
    }

    public static void startGeofenceMonitoring(Context context) {
    }

    public static void stopGeofenceMonitoring(Context context) {
    }

    public static void startBeaconDetection(Context context) {
    }

    public static void stopBeaconDetection(Context context) {
    }
}

/*
 * Builds page-load request headers and wraps the device's Bluetooth adapter and the push SDK's
 * member id for the app's screens. Each method reads the system or SDK state at the moment it is
 * called, and nothing is kept between calls. registerProfile writes the id and then reads it back
 * through hasProfile, so its result reports what the SDK holds afterwards.
 */
package jp.co.welsalor.tapps.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import app.util.TlscUtil;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import jp.co.welsalor.tapps.common.GAManager;

/**
 * The older screens' settings: request headers, Bluetooth and push profile.
 */
public class AppSettings {

    /**
     * Headers for a page load: the app's own pages (TlscUtil.isAllowedUrl) learn the app's platform
     * and version; other sites get none.
     */
    public static Map<String, String> getRequestHeaders(Context context, String url) {
        // A new map is built on every call. It stays empty when url is null or the URL is not
        // allowed.
        Map<String, String> headers = new HashMap<String, String>();
        if (url != null && TlscUtil.isAllowedUrl(url, context)) {
            headers.put("X-App-Platform", "Android");
            headers.put("X-App-Version", TlscUtil.getAppVersion(context));
        }
        return headers;
    }

    /**
     * Beacons need Bluetooth LE.
     */
    public static boolean isBeaconSupported() {
        // Both a default adapter and the LE system feature are needed. With no adapter, the method
        // returns false without asking the package manager.
        return BluetoothAdapter.getDefaultAdapter() != null
                && GAManager.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Turns Bluetooth on or off (the settings screen's switch).
     */
    public static void setBleEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, and the switch then does nothing.
        if (adapter == null) {
            return;
        }
        if (enabled) {
            adapter.enable();
        } else {
            adapter.disable();
        }
    }

    /**
     * Whether the push SDK holds a profile (member) id.
     */
    public static boolean hasProfile(Context context) {
        String id = PPSDKManager.sharedManager(context).getPushMemberId();
        return id != null && !id.isEmpty();
    }

    public static boolean registerProfile(Context context, String profileId) {
        PPSDKManager.sharedManager(context).setPushMemberId(profileId);
        // The id is read back rather than returning true, so a null or empty id reports false.
        return hasProfile(context);
    }
}

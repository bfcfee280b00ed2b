/*
 * Drives the older SDK's static calls in PPSettingsManager and PPSDKManager and reads back what
 * the logger does. The settings end up in the user log. Starting geofence and beacon monitoring
 * switches on the area and beacon logs and arms the logger's alarm, and stopping switches them
 * off. Location is faked through the shadow LocationManager so the area log has a fix to record.
 */
package jp.evvetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PersistableBundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.evvetro.android.logger.LoggerTestSupport;
import jp.evvetro.android.logger.PPLoggerCfgManager;

/**
 * The older SDK's static API as STP010 and SOT010 call it changes what the logger does.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderSdkSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Kind 1 is the task job, the one that writes logs.
     */
    private static PersistableBundle taskJob() {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("BUNDLE_JOB_KIND", 1);
        return extras;
    }

    @Test
    public void settingsCallsSwitchWhatTheLoggerRecords() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        location.setTime(1000L);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // Notification off and the app value P0123 show up as fields of the vl_user log below.
        PPSettingsManager.setIsActiveNotification(app, false);
        PPSettingsManager.setAppValue(app, "P0123");
        PPSDKManager.startGeofenceMonitoring(app);
        PPSDKManager.startBeaconDetection(app);

        // Monitoring arms the logger's alarm.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        // Runs the task once, as JobScheduler would for job 3001, and waits until it finishes.
        LoggerTestSupport.runJob(3001, taskJob());
        List<String> logs = LoggerTestSupport.logs(app);
        // There is one log per enabled source, in this order: user, then area with the faked
        // latitude, then beacon. The network column reads 1 for each, where taskJob sets no
        // network flag.
        assertEquals(3, logs.size());
        assertTrue(logs.get(0), logs.get(0).startsWith("vl_user 1 "));
        assertTrue(logs.get(0), logs.get(0).contains("\"app_value\":\"P0123\""));
        assertTrue(logs.get(0), logs.get(0).contains("\"notification\":false"));
        assertTrue(logs.get(1), logs.get(1).startsWith("vl_area 1 ") && logs.get(1).contains("\"lat\":35.5"));
        assertTrue(logs.get(2), logs.get(2).startsWith("vl_beacon 1 "));

        PPSDKManager.stopGeofenceMonitoring(app);
        PPSDKManager.stopBeaconDetection(app);
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(app);
        // Stopping writes false to the same switches the task reads.
        assertFalse(cfg.getSysValue("vl_area"));
        assertFalse(cfg.getSysValue("vl_beacon"));
    }

    @Test
    public void geofenceNeedsALocationPermission() {
        // No location permission is granted yet, so this first start leaves vl_area off. The
        // coarse permission alone is then enough to switch it on.
        PPSDKManager.startGeofenceMonitoring(app);
        assertFalse(PPLoggerCfgManager.getManager(app).getSysValue("vl_area"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PPSDKManager.startGeofenceMonitoring(app);
        assertTrue(PPLoggerCfgManager.getManager(app).getSysValue("vl_area"));

        // Switching it off needs none: the user may have revoked it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PPSDKManager.stopGeofenceMonitoring(app);
        assertFalse(PPLoggerCfgManager.getManager(app).getSysValue("vl_area"));
    }
}

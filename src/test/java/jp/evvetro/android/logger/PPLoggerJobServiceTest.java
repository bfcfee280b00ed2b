/*
 * Runs PPLoggerJobService through LoggerTestSupport with different job kinds and network flags and
 * checks the effects. A task job (kind 1) records its run time in the "pplogger_cache"
 * preferences, under a key chosen by the network flag, and writes the logs whose interval has
 * passed. Other kinds write nothing. The area log also depends on the location permission at the
 * moment the task runs.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerJobServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null network leaves the flag out of the bundle, so the service's own default applies.
     */
    private static PersistableBundle extras(int kind, Boolean network) {
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("BUNDLE_JOB_KIND", kind);
        if (network != null) {
            extras.putBoolean("BUNDLE_JOB_TASK_NETWORK_FLAG", network);
        }
        return extras;
    }

    @Test
    public void taskJobStoresItsRunTimeAndRunsTheTaskWithTheNetworkFlag() throws Exception {
        long before = System.currentTimeMillis();
        LoggerTestSupport.runJob(3001, extras(1, false));

        SharedPreferences cache = app.getSharedPreferences("pplogger_cache", Context.MODE_PRIVATE);
        // With the flag false, the time goes under do_task_not_network_job, and it is no earlier
        // than the time read before the run.
        assertTrue(cache.getLong("do_task_not_network_job", 0) >= before);
        assertFalse(cache.contains("do_task_network_job"));
        List<String> logs = LoggerTestSupport.logs(app);
        assertEquals(1, logs.size());
        // The network column of the log is 0, matching the false flag.
        assertTrue(logs.get(0), logs.get(0).startsWith("vl_user 0 "));
    }

    @Test
    public void otherKindsOnlyFinish() throws Exception {
        LoggerTestSupport.runJob(3002, extras(2, true));

        // Kind 2 leaves the cache empty; not even a run time is stored.
        assertTrue(app.getSharedPreferences("pplogger_cache", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(LoggerTestSupport.logs(app).isEmpty());
    }

    @Test
    public void eachSourceWaitsForItsInterval() throws Exception {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(app);
        LoggerTestSupport.runJob(3001, extras(1, true));
        // The second run comes within vl_user_interval of the first, so it adds no log.
        LoggerTestSupport.runJob(3001, extras(1, true));
        assertEquals(1, LoggerTestSupport.logs(app).size());

        // An interval of 0 lets the very next run log again, giving 2 rows.
        cfg.setCfgInterval("vl_user_interval", 0);
        LoggerTestSupport.runJob(3001, extras(1, true));
        assertEquals(2, LoggerTestSupport.logs(app).size());
    }

    @Test
    public void areaLogNeedsTheLocationPermissionWhenTheTaskRuns() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                new Location(LocationManager.GPS_PROVIDER));
        PPLoggerCfgManager.getManager(app).setSysValue("vl_area", true);
        PPLoggerCfgManager.getManager(app).setSysValue("vl_beacon", true);
        // The permission is taken away after both switches are on. vl_area stays true, yet the
        // task skips the area log and still writes user and beacon.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LoggerTestSupport.runJob(3001, extras(1, true));
        List<String> logs = LoggerTestSupport.logs(app);
        assertEquals(2, logs.size());
        assertTrue(logs.get(0), logs.get(0).startsWith("vl_user "));
        assertTrue(logs.get(1), logs.get(1).startsWith("vl_beacon "));
    }
}

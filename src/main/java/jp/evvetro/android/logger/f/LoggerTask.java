/*
 * Decides when the logger is next due and writes visit logs for the data sources that are due. The
 * alarm reads nextRunTime, and scheduleJob and checkJob queue a job in PPLoggerJobService that
 * carries a network flag. run then walks SOURCES, asks collect for each due log, stores it in
 * log_data and moves that source's last-run time forward. Switches and times are read through
 * PPLoggerCfgManager on each call, so every step sees the current configuration.
 */
package jp.evvetro.android.logger.f;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.PersistableBundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.PPLoggerJobService;
import jp.evvetro.android.logger.c.LoggerDbHelper;

/**
 * The logger's task. Each data source switched on in the "sys" table ("vl_user", "vl_area",
 * "vl_beacon") writes a visit log once its interval (minutes, "cfg" table or the app's default)
 * has passed since its last run. The task runs in PPLoggerJobService, which scheduleJob schedules.
 */
public final class LoggerTask {
    /**
     * There is one fixed id, so scheduling again replaces the waiting job, and checkJob can look
     * it up.
     */
    public static final int JOB_ID = 3001;
    /**
     * Each row pairs a "sys" switch with its interval key in "cfg"; the beacon source reads the
     * area interval.
     */
    private static final String[][] SOURCES = {
            {"vl_user", "vl_user_interval"},
            {"vl_area", "vl_area_interval"},
            {"vl_beacon", "vl_area_interval"},
    };

    private LoggerTask() {
    }

    private static String lastTimeKey(String source) {
        // Example: "vl_area" becomes "last_vl_area_time".
        return "last_" + source + "_time";
    }

    /** When the data source is next due (ms): its last run plus its interval. */
    private static long due(PPLoggerCfgManager cfg, String[] source) {
        // Example: a last run at 1,000,000 ms with a 15-minute interval is due at 1,000,000 + 15 ×
        // 60,000 = 1,900,000 ms.
        return cfg.getLongTypeValue(lastTimeKey(source[0])) + cfg.getCfgInterval(source[1]) * 60000L;
    }

    /**
     * When the task is next due (ms), or -1 when the logger or every data source is off.
     */
    public static long nextRunTime(Context context) {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(context);
        // With the logger switched off, no source counts, whatever its own switch says.
        if (!cfg.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
            return -1;
        }
        long next = -1;
        for (String[] source : SOURCES) {
            if (!cfg.getSysValue(source[0])) {
                continue;
            }
            long due = due(cfg, source);
            // -1 marks that no enabled source has been seen yet, so the first due time is taken as
            // it is and later ones only when they are earlier. Example: area due at 5,000 and
            // beacon at 3,000 yield 3,000.
            if (-1 == next || due < next) {
                next = due;
            }
        }
        return next;
    }

    /**
     * Runs the task: each data source that is on and due writes its log, marked with whether the
     * job ran with a network.
     */
    public static void run(Context context, boolean isNetwork) {
        PPLoggerCfgManager cfg = PPLoggerCfgManager.getManager(context);
        if (!cfg.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
            return;
        }
        // One timestamp serves the whole run, so every log and every last-run time written in it
        // carries the same value.
        long now = System.currentTimeMillis();
        LoggerDbHelper helper = new LoggerDbHelper(context);
        try {
            for (String[] source : SOURCES) {
                if (!cfg.getSysValue(source[0])) {
                    continue;
                }
                // A source that is not yet due is skipped without touching its last-run time.
                if (due(cfg, source) > now) {
                    continue;
                }
                JSONObject log = collect(context, cfg, source[0]);
                if (log != null) {
                    ContentValues values = new ContentValues();
                    values.put("log_type", source[0]);
                    values.put("log", log.toString());
                    values.put("network", isNetwork ? 1 : 0);
                    values.put("created", now);
                    helper.getWritableDatabase().insert(LoggerDbHelper.TABLE_LOG, null, values);
                }
                // The last-run time moves forward even when collect returned null, so a missing
                // location or permission waits a whole interval before the next try.
                cfg.setLongTypeValue(lastTimeKey(source[0]), now);
            }
        } finally {
            helper.close();
        }
    }

    /**
     * The log of one data source; null when there is nothing to log (no location permission or
     * no known location for the area log).
     */
    private static JSONObject collect(Context context, PPLoggerCfgManager cfg, String source) {
        try {
            JSONObject log = new JSONObject();
            if ("vl_user".equals(source)) {
                // The user log copies every "userdata" entry, such as the app value, and adds the
                // notification switch.
                for (Map.Entry<String, String> item : cfg.getUserDataHash().entrySet()) {
                    log.put(item.getKey(), item.getValue());
                }
                log.put("notification", cfg.getSysValue("notification"));
            } else if ("vl_area".equals(source)) {
                Location location = lastLocation(context);
                if (location == null) {
                    return null;
                }
                log.put("lat", location.getLatitude());
                log.put("lon", location.getLongitude());
                log.put("acc", location.getAccuracy());
                log.put("time", location.getTime());
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // Every other source, here vl_beacon, only records whether Bluetooth is on.
                log.put("bluetooth", adapter != null && adapter.isEnabled());
            }
            return log;
        } catch (JSONException e) {
            // A JSON failure drops this log, and run still moves the source's last-run time
            // forward.
            return null;
        }
    }

    @SuppressWarnings("MissingPermission")
    private static Location lastLocation(Context context) {
        // Either fine or coarse location is enough; with neither, no area log is written.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked, and the newest cached fix among them wins; if none has
        // a fix, the result is null.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Schedules the job that runs the task (kind 1), flagged with whether a network is up.
     */
    public static void scheduleJob(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The flag records connectivity at the time of scheduling, not at the time the job runs.
        boolean isNetwork = connectivity != null && connectivity.getActiveNetwork() != null;
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("BUNDLE_JOB_KIND", 1);
        extras.putBoolean("BUNDLE_JOB_TASK_NETWORK_FLAG", isNetwork);
        // An override deadline of 0 lets the job run at once, without waiting on any constraint.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, PPLoggerJobService.class))
                .setExtras(extras)
                .setOverrideDeadline(0)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }

    /**
     * Checks the job: schedules it again when the task is due and no job is waiting to run it.
     */
    public static void checkJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long next = nextRunTime(context);
        // The job is rescheduled only when the task is due or overdue and getPendingJob finds
        // nothing, so a waiting job is never replaced.
        if (-1 != next && next <= System.currentTimeMillis() && scheduler.getPendingJob(JOB_ID) == null) {
            scheduleJob(context);
        }
    }
}

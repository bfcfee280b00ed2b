/*
 * Turns broadcasts into logger scheduling. Boot, app update, clock and timezone broadcasts set an
 * alarm two minutes ahead through LoggerAlarm. The package's own PP_LOGGER_ACTION starts a thread
 * that schedules work through LoggerTask and LoggerAlarm, in a way that differs by API level. Any
 * other action does nothing.
 */
package jp.evvetro.android.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

import jp.evvetro.android.f.ErrorLog;
import jp.evvetro.android.logger.f.LoggerTask;

/**
 * Nothing is scheduled when "logger_enable" is not "true" or manager setup throws. Errors there
 * are passed to ErrorLog.log, which is itself guarded.
 */
public class PPLoggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            // getManager may rebuild the settings tables, so it runs before any scheduling.
            PPLoggerCfgManager mCfgManager = PPLoggerCfgManager.getManager(context);
            if (!mCfgManager.getSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE)) {
                return;
            }
        } catch (NullPointerException e) {
            // Handled the same way as other exceptions: the broadcast is dropped after the error
            // is logged.
            try {
                ErrorLog.log(context, jp.evvetro.android.e.a.ExceptionText.of(e));
            } catch (Exception ignored0) {
            }
            return;
        } catch (Exception e) {
            try {
                ErrorLog.log(context, jp.evvetro.android.e.a.ExceptionText.of(e));
            } catch (Exception ignored0) {
            }
            return;
        }
        try {
            // A null action matches none of the branches below.
            String action = intent.getAction();
            if ("android.intent.action.BOOT_COMPLETED".equals(action) ||
                    "android.intent.action.MY_PACKAGE_REPLACED".equals(action) ||
                    "android.intent.action.TIME_SET".equals(action) ||
                    "android.intent.action.TIMEZONE_CHANGED".equals(action)) {
                // Schedule the alarm two minutes from now
                long delayTime = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis() + 120000L;
                LoggerAlarm.set(context, delayTime);
            } else if ("jp.evvetro.android.logger.action.PP_LOGGER_ACTION".equals(action)) {
                // The work runs on a new thread, so onReceive returns without waiting for it.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // With job_check_alarm set, levels below 23 do nothing, and none of
                            // the scheduling below runs.
                            if (intent.getBooleanExtra("job_check_alarm", false)) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    LoggerTask.checkJob(context);
                                    LoggerAlarm.scheduleNext(context);
                                }
                                return;
                            }
                            // API 23 and above hand off to scheduleJob and scheduleNext. Older levels compute and
                            // set the next alarm here.
                            if (Build.VERSION.SDK_INT >= 23) {
                                LoggerTask.scheduleJob(context);
                                LoggerAlarm.scheduleNext(context);
                            } else {
                                long taskInterval = LoggerTask.nextRunTime(context.getApplicationContext());
                                // -1 means there is no next run. Otherwise the alarm goes to the
                                // later of nextRunTime and 20 seconds from now, so a run time
                                // already in the past becomes now plus 20000 ms.
                                if (-1 != taskInterval) {
                                    // The locale does not change getTimeInMillis, which is the
                                    // current epoch time.
                                    long delayMilliSec = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis() + 20000L;
                                    taskInterval = Math.max(taskInterval, delayMilliSec);
                                    LoggerAlarm.set(context, taskInterval);
                                }
                            }
                        } catch (Exception ignored0) {
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception ignored) {
        }
    }
}

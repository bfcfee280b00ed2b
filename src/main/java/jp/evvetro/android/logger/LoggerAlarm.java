/*
 * Sets or cancels the wake-up alarm that broadcasts PP_LOGGER_ACTION to PPLoggerReceiver, timing
 * it from LoggerTask.nextRunTime.
 */
package jp.evvetro.android.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Locale;

import jp.evvetro.android.logger.f.LoggerTask;

/**
 * The logger's alarm: a PP_LOGGER_ACTION broadcast to PPLoggerReceiver.
 */
public final class LoggerAlarm {
    static final String ACTION = "jp.evvetro.android.logger.action.PP_LOGGER_ACTION";

    private LoggerAlarm() {
    }

    /**
     * Sets the alarm for the time (ms).
     */
    public static void set(Context context, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setAndAllowWhileIdle lets the alarm fire during Doze, and RTC_WAKEUP wakes the device at
        // that wall-clock time.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent(context));
    }

    /**
     * Sets the alarm for the task's next run, no sooner than 20 s from now, or cancels it when
     * nothing is to run.
     */
    public static void scheduleNext(Context context) {
        long next = LoggerTask.nextRunTime(context.getApplicationContext());
        // -1 means the logger or every source is off, so the pending alarm is cancelled instead of
        // set.
        if (-1 == next) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent(context));
            return;
        }
        // Example: a source due 5 s ago or 5 s from now fires at now + 20 s, while one due in 10
        // minutes fires at its due time.
        long delayMilliSec = Calendar.getInstance(Locale.ENGLISH).getTimeInMillis() + 20000L;
        set(context, Math.max(next, delayMilliSec));
    }

    private static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, PPLoggerReceiver.class).setAction(ACTION);
        // The request code, action and target are the same every time, so set replaces the one
        // alarm and cancel finds it.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

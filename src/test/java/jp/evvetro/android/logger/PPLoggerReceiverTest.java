/*
 * Robolectric tests of PPLoggerReceiver's broadcast handling. Each test sends a broadcast limited
 * to the app's own package and drains the main looper. It then inspects the shadow AlarmManager
 * and the JobScheduler. A boot broadcast is expected to set an alarm two minutes ahead that fires
 * the logger action back at the receiver. The logger action is expected to queue job 3001 for
 * PPLoggerJobService and set the next alarm. With the logger disabled in PPLoggerCfgManager,
 * neither an alarm nor a job may appear.
 */
package jp.evvetro.android.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PPLoggerReceiverTest {
    /**
     * Action the boot alarm must carry; broadcasting it directly here plays the part of that alarm
     * firing.
     */
    private static final String ACTION = "jp.evvetro.android.logger.action.PP_LOGGER_ACTION";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    /**
     * setPackage keeps delivery to this app's receivers, and idling the main looper runs the
     * queued onReceive before the caller inspects anything.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bootSetsTheAlarmTwoMinutesAhead() {
        long before = System.currentTimeMillis();
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The window runs from two minutes after the time taken before the broadcast to two
        // minutes after now, so it holds however long delivery took; e.g. before = 1000 requires a
        // trigger of at least 121000.
        assertTrue(alarm.getTriggerAtMs() >= before + 120000L
                && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 120000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ACTION, fired.getAction());
        assertEquals(PPLoggerReceiver.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void loggerActionSchedulesTheTaskJobAndTheNextAlarm() throws Exception {
        long before = System.currentTimeMillis();
        broadcast(ACTION);

        // Waits for the alarm rather than checking at once, which lets the receiver finish its
        // scheduling after the broadcast itself has been handled.
        LoggerTestSupport.await(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
        JobInfo job = jobScheduler.getPendingJob(3001);
        assertNotNull(job);
        assertEquals(PPLoggerJobService.class.getName(), job.getService().getClassName());
        assertEquals(1, job.getExtras().getInt("BUNDLE_JOB_KIND"));
        // The user log has never run, so it is due now: the next alarm comes 20 s ahead.
        assertTrue(shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs() >= before + 20000L);

        // The job, run as JobScheduler runs it, runs the logger's task.
        LoggerTestSupport.runJob(job.getId(), job.getExtras());
        assertEquals(1, LoggerTestSupport.logs(app).size());
    }

    @Test
    public void nothingRunsWhileTheLoggerIsDisabled() throws Exception {
        PPLoggerCfgManager.getManager(app).setSysValue(PPLoggerCfgManager.KEY_LOGGER_ENABLE, false);

        // Both a time zone change and the logger action are sent, so neither path may schedule
        // anything while the logger is off.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        broadcast(ACTION);

        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
    }
}

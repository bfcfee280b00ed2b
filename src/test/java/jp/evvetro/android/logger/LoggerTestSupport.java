/*
 * Helpers for the logger tests, with await as the shared polling loop. runJob builds
 * PPLoggerJobService, hands it JobParameters made by reflection, and waits until the service
 * reports the job finished from its own thread. logs then reads every row the task stored in the
 * logger database.
 */
package jp.evvetro.android.logger;

import android.app.job.JobParameters;
import android.content.Context;
import android.database.Cursor;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the logger's job as JobScheduler does, and reads the logs its task wrote.
 */
public final class LoggerTestSupport {

    private LoggerTestSupport() {
    }

    /** Waits (at most 5 s) for work the logger runs on its own thread. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            // The check runs before each sleep, so a condition that never turns true fails the
            // test with "timed out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Starts PPLoggerJobService with a job carrying these extras and waits until it finishes. */
    public static void runJob(int jobId, PersistableBundle extras) throws InterruptedException {
        ServiceController<PPLoggerJobService> controller = Robolectric.buildService(PPLoggerJobService.class).create();
        PPLoggerJobService service = controller.get();
        // JobParameters has no public constructor. The listed classes must match, in order, the
        // platform constructor Robolectric runs, with the job id third and the extras fourth.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId),
                ClassParameter.from(PersistableBundle.class, extras),
                ClassParameter.from(android.os.Bundle.class, null),
                ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(android.net.Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(android.net.Network.class, null));
        // true means the service keeps working on another thread, so the job is not over until it
        // calls jobFinished.
        assertTrue(service.onStartJob(params));
        await(() -> shadowOf(service).getIsJobFinished());
        // Destroying the service ends each run, so the next runJob starts from a new instance.
        controller.destroy();
    }

    /** The logs of the task, each as "type network log". */
    public static List<String> logs(Context context) {
        List<String> logs = new ArrayList<>();
        jp.evvetro.android.logger.c.LoggerDbHelper helper = new jp.evvetro.android.logger.c.LoggerDbHelper(context);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT log_type, network, log FROM log_data ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                // network is read as an int, so a row reads as, for example, "vl_user 0 " followed
                // by the log text.
                logs.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getString(2));
            }
        } finally {
            helper.close();
        }
        return logs;
    }
}

/*
 * Checks that work handed to MainThreadExecutor from a background thread is queued on the main
 * Looper and runs only when that Looper is drained.
 */
package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainThreadExecutorTest {

    @Test
    public void runsWorkFromAnotherThreadOnTheMainLooper() throws Exception {
        List<Looper> ranOn = new ArrayList<>();
        // The task records the Looper of the thread that runs it, so the final assertion shows
        // where it ran.
        Thread worker = new Thread(() -> MainThreadExecutor.INSTANCE.execute(() -> ranOn.add(Looper.myLooper())));
        worker.start();
        worker.join();
        // After join the worker has finished, yet nothing has run: execute only queued the task.
        assertTrue(ranOn.isEmpty());

        // Runs the queued main-looper messages on the test thread, which is the main thread under
        // Robolectric.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(Looper.getMainLooper()), ranOn);
    }
}

/*
 * Checks that MainThreadPoster.post, called from a worker thread, reports the runnable as queued
 * but leaves it unrun until the main looper is idled, and that it then runs on the main looper.
 */
package jp.lorlevik.mediation.applovin.obfuscated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainThreadPosterTest {

    @Test
    public void queuesWorkOnTheMainLooper() throws Exception {
        List<Looper> ranOn = new ArrayList<>();
        // A one-element array lets the lambda hand back post's result; join makes that write
        // visible to the test thread before it is read.
        boolean[] queued = new boolean[1];
        Thread worker = new Thread(() -> queued[0] = new MainThreadPoster()
                .post(RuntimeEnvironment.getApplication(), () -> ranOn.add(Looper.myLooper())));
        worker.start();
        worker.join();
        assertTrue(queued[0]);
        assertTrue(ranOn.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(Looper.getMainLooper()), ranOn);
    }
}

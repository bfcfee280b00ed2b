/*
 * Checks that the application object serves as GAManager's instance, and that screen and event
 * hits reach the log under the tag "GAv4" with their fields.
 */
package jp.co.welsalor.tapps.common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GAManagerTest {

    private static boolean logged(String part) {
        return ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains(part));
    }

    @Test
    public void theApplicationTracksScreensAndEventsWithADashForAnEmptyLabel() {
        Context context = RuntimeEnvironment.getApplication();
        // assertSame compares by identity, so getInstance must return the very application object.
        assertSame(context, GAManager.getInstance());

        GAManager.trackScreen(context, "/ver_info/");
        GAManager.trackEvent(context, "setting", "push", "");

        assertTrue(logged("cd=/ver_info/, t=screenview"));
        // An empty label is sent as "-", and the event value defaults to 0.
        assertTrue(logged("ea=push, ec=setting, el=-, ev=0, t=event"));
        assertTrue(logged("tid=UA-00000000-1"));
    }
}

/*
 * Checks that LinkRayHelpActivity loads the URL from its URL extra with the app's request headers.
 * It finishes with RESULT_OK through its close button, but with RESULT_CANCELED through the back
 * key. Each case uses its own freshly built activity from start().
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welsalor.tapps.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LinkRayHelpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Started as LinkRayActivity's help button starts it, for a light ID. */
    private LinkRayHelpActivity start() {
        Intent intent = new Intent(app, LinkRayHelpActivity.class)
                .putExtra("URL", app.getString(R.string.linkray_guide_light_url));
        // setup runs the whole start-up, so the page load has been issued by the time the activity
        // is returned.
        return Robolectric.buildActivity(LinkRayHelpActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheGuideAndCloseReturnsOkBackCanceled() {
        LinkRayHelpActivity help = start();
        String url = app.getString(R.string.linkray_guide_light_url);
        WebView webView = help.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The headers are compared with what AppSettings computes for the same URL, so the test
        // follows that method rather than fixed values.
        assertEquals(AppSettings.getRequestHeaders(help, url), shadowOf(webView).getLastAdditionalHttpHeaders());

        help.findViewById(R.id.close).performClick();
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());

        LinkRayHelpActivity back = start();
        // onKeyDown is called directly with a back key-down event instead of going through key
        // dispatch.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}

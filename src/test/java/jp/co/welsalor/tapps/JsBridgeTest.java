/*
 * Calls the top page's JavaScript bridge object directly on a MainActivity built by Robolectric,
 * and checks what each call produces: a started activity with its SCREEN_CONTROL_JSON, a dialog
 * with its text and buttons, a log line or a reload. All calls run one after another on the same
 * activity. Each getNextStartedActivity therefore pops the intent that the call just before it
 * started, and ShadowDialog.getLatestDialog returns the dialog that call showed.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.bridge;
import static jp.co.welsalor.tapps.PageTestSupport.pageWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.webview.WebJsBridge;

/** Job 3: each call of the page's JS object "tapps" reaches the page (login and logout: LoginTest, flyer and agreement: PagesTest). */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * Reads an AlertDialog's body text from the framework's android.R.id.message view, where
     * AlertDialog places the message set on it.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Parses the SCREEN_CONTROL_JSON extra and returns its TAG. A missing extra, or JSON without
     * an integer TAG, throws and fails the test.
     */
    private static int tagOf(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("SCREEN_CONTROL_JSON")).getInt("TAG");
    }

    @Test
    public void jsCallsReachTheTopPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = pageWebView(main, R.id.webview);
        // The object the page exposes to JavaScript, so its methods can be called as the page
        // script would call them.
        WebJsBridge tapps = bridge(webView);

        tapps.openView("http://127.0.0.1:18080/campaign");
        // getNextStartedActivity removes the intent from the shadow's queue, so each later read
        // sees only what the following bridge call started.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(HalfModalActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/campaign",
                new JSONObject(view.getStringExtra("SCREEN_CONTROL_JSON")).getString("URL"));

        tapps.onTouchMobileTCard();
        assertEquals(2010, tagOf(shadowOf(main).getNextStartedActivity()));
        tapps.openReceipt();
        Intent receipt = shadowOf(main).getNextStartedActivity();
        assertEquals(SlideActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(3120, tagOf(receipt));

        tapps.openSetting();
        assertEquals(SOT010Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapps.openVersion();
        assertEquals(SOT020Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The two strings land in separate views: the second becomes the dialog message, and the
        // first goes into the custom alertTitle, which must also be shown.
        tapps.openRewardModal("100 points", "You got a reward");
        AlertDialog reward = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You got a reward", message(reward));
        TextView title = reward.findViewById(R.id.alertTitle);
        assertTrue(title.isShown());
        assertEquals("100 points", title.getText().toString());
        // The dialog's own btn_open must dismiss it.
        reward.findViewById(R.id.btn_open).performClick();
        assertFalse(reward.isShowing());

        tapps.logEvent("coupon_use", "{\"coupon_id\":\"C1\"}");
        // Matches by substring. One FA-tagged line must hold both the event name and the JSON
        // parameter written as key=value, e.g. coupon_id=C1.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(log -> log.msg.contains("coupon_use")
                && log.msg.contains("coupon_id=C1")));

        tapps.openTimeoutError();
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        // The timeout message is a format string filled with a second string resource. Pressing OK
        // on it reloads the WebView exactly once.
        assertEquals(main.getString(R.string.msg_app_timeout, main.getString(R.string.msg_timeout_period)), message(timeout));
        timeout.findViewById(R.id.btn_ok).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // the calls the top page takes without a screen of its own leave it as it is
        tapps.closeTstamp();
        tapps.getToken();
        tapps.openAgreement();
        tapps.openFlyer();
        // The activity not finishing, and STP010Fragment still in the container, show those four
        // calls changed nothing on screen.
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof STP010Fragment);
    }
}

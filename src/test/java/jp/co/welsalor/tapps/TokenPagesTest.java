/*
 * Covers the pages that first ask the local WebApiServer for a token. TAG 2010 loads the token
 * page with the token appended, and TAG 3121 loads a given URL and fetches a token only when the
 * page's bridge asks for the flyer list. TAG 2020 gets a maintenance answer. Each test starts a
 * fresh server and stores the "TLSC" value "tlsc-1" that the server's member entries are keyed by.
 * tokenPageAnswer opens a new screen for every answer, so each request sees the server state set
 * just before it.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.await;
import static jp.co.welsalor.tapps.PageTestSupport.bridge;
import static jp.co.welsalor.tapps.PageTestSupport.pageWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storage.PreferenceStore;
import webapi.WebApiServer;

/** Job 5: the token login page and the flyer page get their token from the web API, and its answers. */
@RunWith(RobolectricTestRunner.class)
public class TokenPagesTest {

    /**
     * Recreated for every test by startApi and stopped by stopApi.
     */
    private WebApiServer api;

    @Before
    public void startApi() throws Exception {
        api = WebApiServer.start();
        PreferenceStore.getPreferences(RuntimeEnvironment.getApplication()).edit().putString("TLSC", "tlsc-1").commit();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Opens SlideActivity as other screens do, with the screen's TAG and data in the
     * SCREEN_CONTROL_JSON extra. Running it through setup attaches the first page.
     */
    private static SlideActivity slide(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideActivity.class)
                .putExtra("SCREEN_CONTROL_JSON", json);
        return Robolectric.buildActivity(SlideActivity.class, intent).setup().get();
    }

    private static Fragment page(SlideActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The token page's answer: the URL it loads, or the message of the dialog it shows. */
    private static String tokenPageAnswer() {
        SlideActivity activity = slide("{\"TAG\":2010}");
        WebView webView = pageWebView(activity, R.id.web_view3);
        View progress = page(activity).requireView().findViewById(R.id.progress_bar);
        // The page either loads a URL, or hides its progress bar and shows a dialog. Whichever
        // comes first ends the wait, and the loaded URL is checked first.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null || progress.getVisibility() == View.GONE);
        if (shadowOf(webView).getLastLoadedUrl() != null) {
            return shadowOf(webView).getLastLoadedUrl();
        }
        // Each call builds a new activity, so the latest dialog is the one this screen just
        // showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tokenLoginPageLoadsTheTokenPage() throws Exception {
        api.putMember("tlsc-1", "0", "tok en/1", "");
        // The token is form-encoded: "tok en/1" becomes "tok+en%2F1", with the space as '+' and
        // the slash as %2F.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_token_page_url)
                + "?service_type=mypage&app_id_tkn=tok+en%2F1", tokenPageAnswer());
    }

    @Test
    public void tokenAnswersOtherThanATokenShowTheirMessages() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Result "4" with detail "80" gets its own message here. Detail "81" falls to the general
        // error with ":81" appended.
        api.putMember("tlsc-1", "4", "", "80");
        assertEquals(context.getString(R.string.msg_unsubscribed_user), tokenPageAnswer());
        api.putMember("tlsc-1", "4", "", "81");
        assertEquals(context.getString(R.string.webview_general_error, context.getString(R.string.msg_something_wrong, ":81")),
                tokenPageAnswer());
        // A TLSC the server does not know yields the mismatch message with ":21". No TLSC at all
        // yields the parameter message with ":22".
        PreferenceStore.getPreferences(context).edit().putString("TLSC", "unknown").commit();
        assertEquals(context.getString(R.string.msg_subscriber_mismatch, ":21"), tokenPageAnswer());
        PreferenceStore.getPreferences(context).edit().remove("TLSC").commit();
        assertEquals(context.getString(R.string.msg_paramter_error, ":22"), tokenPageAnswer());
        // An API-level error code is shown as it is inside the general error message.
        api.setApiError("E503");
        assertEquals(context.getString(R.string.webview_general_error, "E503"), tokenPageAnswer());
        // With the server down the request cannot connect, and the page falls back to "System
        // Error".
        api.stop();
        assertEquals(context.getString(R.string.webview_general_error, "System Error"), tokenPageAnswer());
    }

    @Test
    public void maintenanceAnswerOpensTheMaintenancePage() throws Exception {
        api.setMaintenance("http://127.0.0.1:18080/maintenance.html");
        SlideActivity activity = slide("{\"TAG\":2020}");
        await(() -> page(activity) instanceof MaintenanceWebFragment);
        WebView webView = pageWebView(activity, R.id.webview);
        assertEquals("http://127.0.0.1:18080/maintenance.html", shadowOf(webView).getLastLoadedUrl());
        // On a maintenance answer that carries a URL, the page's own message view stays invisible
        // while the URL loads.
        assertEquals(View.INVISIBLE, page(activity).requireView().findViewById(R.id.maintenance_message).getVisibility());
        // back leaves the screen, not to the token page, which would ask the web API again
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flyerPageLoadsTheFlyerListWithAToken() throws Exception {
        api.putMember("tlsc-1", "0", "flyer-token", "");
        SlideActivity activity = slide("{\"TAG\":3121,\"URL\":\"http://127.0.0.1:18080/flyer\"}");
        WebView webView = pageWebView(activity, R.id.web_view3);
        assertEquals("http://127.0.0.1:18080/flyer", shadowOf(webView).getLastLoadedUrl());
        // The flyer page's script calls the bridge, and only then is a token fetched. That is why
        // the wait below looks for app_id_tkn in the loaded URL.
        bridge(webView).openFlyer();
        await(() -> shadowOf(webView).getLastLoadedUrl().contains("app_id_tkn"));
        assertEquals(activity.getString(R.string.service_token_page_url)
                + "?service_type=chirashi_list&app_id_tkn=flyer-token", shadowOf(webView).getLastLoadedUrl());
        // close slides the screen away
        page(activity).requireView().findViewById(R.id.button_close).performClick();
        assertTrue(activity.isFinishing());
    }
}

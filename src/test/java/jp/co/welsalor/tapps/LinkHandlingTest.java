/*
 * Sends synthetic main-frame link requests to the WebViewClient that MainActivity attached to its
 * top-page WebView, and checks where each ends. The outcomes are an external app's intent, a
 * half-modal or slide activity carrying a TAG in SCREEN_CONTROL_JSON, or a new fragment in the
 * container. Each test starts from a fresh activity built in the @Before method. click() asserts
 * the client took the URL over, then drains the main looper before reading the next started
 * intent. Further tests cover the location-settings wait for an excluded host and the dialogs for
 * a not-found page and for load errors.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.pageWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

/** Job 2: PageWebViewClient turns the top page's links into TAG messages, and each reaches its screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkHandlingTest {

    /**
     * All three are set up anew before each test. The client is read back through the shadow as
     * whatever the activity attached to the WebView.
     */
    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void showTopPage() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = pageWebView(main, R.id.webview);
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * A minimal request for shouldOverrideUrlLoading and onReceivedError: a main-frame GET with a
     * user gesture, no redirect and no headers, so only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Returns null when the link started no activity, which the no-app test relies on. The
     * assertion fails the test first if the client let the WebView load the URL itself.
     */
    private Intent click(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url)));
        // Running the main looper makes any work the client posted to the main thread finish
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The fragment now in R.id.container, which menu and host links replace.
     */
    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void linksReachTheirScreens() throws Exception {
        // Registers the pdf mapping in Robolectric's MimeTypeMap, so looking up the type of the
        // .pdf link yields application/pdf for the viewer intent.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Intent pdf = click("http://127.0.0.1:18080/guide/terms.pdf");
        assertEquals("application/pdf", pdf.getType());
        Intent mail = click("mailto:info@example.jp");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.jp", mail.getDataString());
        assertEquals("tel:0120123456", click("tel:0120123456").getDataString());
        // not allowed, or boot_template=0: outside the app
        assertEquals("https://other.example.com/", click("https://other.example.com/").getDataString());
        // A boot_template of 0 sends even an allowed URL outside with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, click("http://127.0.0.1:18080/x?boot_template=0").getAction());

        // allowed with no boot_template (9999): a half-modal page
        Intent modal = click("http://127.0.0.1:18080/coupon");
        assertEquals(HalfModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/coupon",
                new JSONObject(modal.getStringExtra("SCREEN_CONTROL_JSON")).getString("URL"));
        // 3121 (boot_template 22): the flyer page sliding up; 3120 (10): the token page
        Intent flyer = click("http://127.0.0.1:18080/flyer?boot_template=22");
        assertEquals(SlideActivity.class.getName(), flyer.getComponent().getClassName());
        assertEquals(3121, new JSONObject(flyer.getStringExtra("SCREEN_CONTROL_JSON")).getInt("TAG"));
        // The same mapping for boot_template 10, this time checking only the TAG.
        assertEquals(3120, new JSONObject(click("http://127.0.0.1:18080/r?boot_template=10")
                .getStringExtra("SCREEN_CONTROL_JSON")).getInt("TAG"));

        // 3020 (boot_template 2): the menu page; m2 adds FROM_MENU_FLG
        click("http://127.0.0.1:18080/menu?boot_template=m2");
        // The fragment swap has already run here, because click idled the looper.
        assertTrue(page() instanceof MenuWebFragment);
        assertTrue(page().requireArguments().getBoolean("FROM_MENU_FLG"));
        // 3010, 3030, 3050: a page of the host
        click("http://127.0.0.1:18080/info?boot_template=3");
        assertTrue(page() instanceof PlainWebFragment);
        // The new fragment's own WebView loaded the link unchanged, query included.
        assertEquals("http://127.0.0.1:18080/info?boot_template=3",
                shadowOf((WebView) page().requireView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void linksWithNoAppToOpenThemLeaveThePageAsItIs() {
        // With checkActivities(true), startActivity throws when nothing resolves the intent. These
        // links therefore open nothing, click returns null, and the click handling must not let
        // the failure escape.
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(click("mailto:info@example.jp"));
        assertNull(click("tel:0120123456"));
        assertNull(click("https://other.example.com/"));
    }

    @Test
    public void excludedHostWaitsForTheLocationSettings() {
        // 9017: not opened outside nor loaded while the location settings are checked (no Play
        // services here: the check fails and the page stays)
        assertEquals(null, click("https://geo.example.jp/spot"));
        assertEquals("http://127.0.0.1:18080/top/index.html", shadowOf(webView).getLastLoadedUrl());
        // once the user has turned the location on (request 201), the page loads the URL
        page().onActivityResult(201, android.app.Activity.RESULT_OK, null);
        assertEquals("https://geo.example.jp/spot", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notFoundTitleAndLoadErrorShowDialogs() {
        // The shadow WebView only records loadUrl, so onPageFinished is handed to the client by
        // hand. For this page the result is a dialog with the default message.
        webView.loadUrl("http://127.0.0.1:18080/404");
        client.onPageFinished(webView, "http://127.0.0.1:18080/404");
        AlertDialog notFound = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_defalt_message),
                ((TextView) notFound.findViewById(android.R.id.message)).getText().toString());
        // Dismissing it leaves the screen clear for the error dialog that follows.
        notFound.findViewById(R.id.btn_open).performClick();

        // A connection error on the top page's own URL shows the API error message filled with the
        // code E_WV006.
        client.onReceivedError(webView, request("http://127.0.0.1:18080/top/index.html"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        });
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_error_api_msg, "E_WV006"),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // the top page offers reload or finish (10000)
        error.findViewById(R.id.btn_ok).performClick();
        // OK loads the failed URL again once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:18080/top/index.html", shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, request("http://127.0.0.1:18080/top/index.html"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "timeout"; }
        });
        // The second error, a timeout, offers the same choice. This time finish is pressed, and
        // the result intent carries the finish code.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_finish).performClick();
        assertTrue(main.isFinishing());
        assertEquals(10000, shadowOf(main).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
    }
}

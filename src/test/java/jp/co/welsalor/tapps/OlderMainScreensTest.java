/*
 * Exercises STP010Activity, and the STM100 and STM110 fragments hosted in MainActivity, against a
 * local web API server and the logger SDK's config manager. STP010's first run uses PUSH_FLG, the
 * location grant and the Bluetooth state to decide whether to ask for permission or show a dialog
 * before its page loads. Its reload waits on a status check answered by the server. The fragments
 * are checked for their history, reload and menu controls, their error handling, and the token
 * STM110 fetches to append to its page URL. Loader answers come off the main thread, so idleUntil
 * drives the looper until each expected state appears.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import webapi.WebApiServer;

/**
 * The older generation's top screen (STP010) and its web fragments (STM100, STM110) in the main
 * screen, which takes their requests; the token and status come from the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderMainScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where these screens keep PUSH_FLG, TLSC and the location flags;
     * the tests seed and read them directly.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private WebApiServer api;

    @Before
    public void startApi() throws Exception {
        api = WebApiServer.start();
    }

    @After
    public void stopApi() {
        api.stop();
        // Releases the logger SDK's manager after each test, so one test's settings are not read
        // by the next test's getManager.
        PPLoggerCfgManager.releaseManager();
    }

    /** Runs the main looper until the condition holds; loaders answer from a background thread. */
    private static void idleUntil(BooleanSupplier condition) {
        // Fails with "timed out" after ten seconds. Each round idles the main looper and yields so
        // that background threads can post their answers.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }

    /**
     * The top page URL built from the web_host string resource; STP010 is started with it and
     * expected to load it.
     */
    private String top() {
        return app.getString(R.string.web_host) + "/top/";
    }

    /**
     * setup runs create, start and resume, so everything STP010 does on first show has happened
     * when this returns.
     */
    private STP010Activity startTop() {
        return Robolectric.buildActivity(STP010Activity.class,
                new Intent(app, STP010Activity.class).putExtra("URL", top())).setup().get();
    }

    private static WebView webView(android.app.Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Sets both the package manager's Bluetooth LE feature and the default adapter's enabled
     * state.
     */
    private void bluetooth(boolean supported, boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The TLSC as the login stores it: sealed with the key set CryptoUtil.decrypt opens. */
    private static String sealedTlsc(String memberId) throws Exception {
        // The 32-byte AES-256 key is two MD5 digests placed end to end: the digest of the
        // passphrase bytes, then the digest of that digest.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] first = md5.digest("SECRET_KEY_PLACEHOLDER_1".getBytes());
        byte[] key = new byte[32];
        System.arraycopy(first, 0, key, 0, 16);
        System.arraycopy(md5.digest(first), 0, key, 16, 16);
        // CBC with PKCS5 padding and a fixed 16-byte IV. A short ID such as M0001, at 5 bytes,
        // pads out to one 16-byte block.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec("IV_PLACEHOLDER_1".getBytes()));
        // NO_WRAP keeps the Base64 on one line. One 16-byte block encodes to 24 characters.
        return Base64.encodeToString(cipher.doFinal(memberId.getBytes()), Base64.NO_WRAP);
    }

    @Test
    public void firstRunTurnsPushOnSetsTheProfileAndStartsGeofenceAndBeacons() throws Exception {
        // A logged-in member with a sealed TLSC, fine location granted and Bluetooth LE present
        // and on, so the first run has nothing to ask.
        prefs.edit().putBoolean("LOGIN_FLG", true).putString("TLSC", sealedTlsc("M0001")).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bluetooth(true, true);

        STP010Activity activity = startTop();

        PPLoggerCfgManager sdk = PPLoggerCfgManager.getManager(app);
        // This run leaves PUSH_FLG at 0 with the SDK's notification value on, and sets the
        // decrypted member ID as the app_value user data.
        assertEquals("0", prefs.getString("PUSH_FLG", ""));
        assertTrue(sdk.getSysValue("notification"));
        assertEquals("M0001", sdk.getUserData("app_value"));
        assertTrue(prefs.getBoolean("PPSDK_FLG", false));
        assertTrue(prefs.getBoolean("LOCATION_INFO_FLG", false));
        assertTrue(sdk.getSysValue("vl_area"));
        assertTrue(sdk.getSysValue("vl_beacon"));
        // No permission was requested and the page loaded at once, because location was already
        // granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(top(), shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void firstRunAsksForLocationAndWithBluetoothOffShowsItsDialogBeforeLoading() {
        // With Bluetooth off and location not granted, the first run requests location with
        // request code 90 and holds back the page.
        bluetooth(true, false);
        STP010Activity activity = startTop();
        assertEquals(90, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

        // The denial turns off LOCATION_INFO_FLG and vl_area, then the Bluetooth dialog appears.
        // The page loads only when its sureButton is pressed, which also closes the dialog.
        activity.onRequestPermissionsResult(90, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("LOCATION_INFO_FLG", true));
        assertFalse(PPLoggerCfgManager.getManager(app).getSysValue("vl_area"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        dialog.findViewById(R.id.sureButton).performClick();
        assertEquals(top(), shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(dialog.isShowing());

        // Once PUSH_FLG is set the page loads at once, without questions.
        STP010Activity again = startTop();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(top(), shadowOf(webView(again)).getLastLoadedUrl());
    }

    @Test
    public void reloadWaitsForTheStatusCheckAndMaintenanceOpensItsPage() {
        // PUSH_FLG is set beforehand so the first-run questions are skipped and the test starts
        // from the status check.
        prefs.edit().putString("PUSH_FLG", "1").commit();
        STP010Activity activity = startTop();
        // Waits for the start-up status check to answer before the reload button is used.
        idleUntil(activity::isStatusChecked);
        View reload = activity.findViewById(R.id.reloadButton);
        WebView webView = webView(activity);
        // Moves the WebView to another page, so the reload can be seen to reload the current URL
        // rather than the start URL.
        webView.loadUrl(top() + "news/");

        // The button is disabled while the status check runs and enabled again when it answers.
        // The reload then carries the X-App-Version header.
        reload.performClick();
        assertFalse(reload.isEnabled());
        idleUntil(reload::isEnabled);
        assertEquals(top() + "news/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("1.0.0", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-App-Version"));

        String maintenance = app.getString(R.string.web_host) + "/maintenance/";
        // With maintenance set on the server, the check leaves isStatusChecked false and starts
        // STM030 with the maintenance URL and MAINTENANCE set to true.
        api.setMaintenance(maintenance);
        webView.loadUrl(top());
        reload.performClick();
        idleUntil(reload::isEnabled);
        assertFalse(activity.isStatusChecked());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(STM030Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(maintenance, started.getStringExtra("URL"));
        assertTrue(started.getBooleanExtra("MAINTENANCE", false));

        activity.findViewById(R.id.menuButton).performClick();
        // The menu button calls a function in the page's script through a javascript: URL.
        assertEquals("javascript:changeLeftMenu();", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * commitNow attaches the fragment synchronously, so its view exists when host returns.
     */
    private MainActivity host(BaseWebFragment page) {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, page).commitNow();
        return host;
    }

    @Test
    public void noticePageGoesBackReloadsAndOpensTheMenuInItsHost() {
        STM100Fragment notice = new STM100Fragment();
        MainActivity host = host(notice);
        View view = notice.requireView();
        WebView webView = view.findViewById(R.id.webView);
        // STM100 loads the web_notice string resource as its page.
        assertEquals(app.getString(R.string.web_notice), shadowOf(webView).getLastLoadedUrl());

        View back = view.findViewById(R.id.history_back);
        // The back control stays INVISIBLE until a finished page reports history. The shadow's
        // canGoBack is set and onPageFinished is called by hand to get there.
        assertEquals(View.INVISIBLE, back.getVisibility());
        shadowOf(webView).setCanGoBack(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        view.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The menu control puts MenuWebFragment into the host's container once the looper has
        // idled.
        view.findViewById(R.id.menu).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuWebFragment);
    }

    /**
     * A main-frame GET without a user gesture, used for error callbacks on the page's own URL.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void aTimedOutPageOffersToLoadAgainAndOtherFailuresShowTheirErrorPage() {
        STM100Fragment notice = new STM100Fragment();
        host(notice);
        WebView webView = notice.requireView().findViewById(R.id.webView);
        String url = webView.getUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A host lookup failure loads an error page through loadDataWithBaseURL, and its HTML
        // includes the error description.
        client.onReceivedError(webView, mainFrame(url), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("net::ERR_NAME_NOT_RESOLVED"));

        // A timeout shows NE0009 instead. Before OK is pressed, the WebView moves to another URL
        // without headers, so the load seen afterwards must be of that current URL and must add
        // X-App-Version.
        client.onReceivedError(webView, mainFrame(url), error(WebViewClient.ERROR_TIMEOUT, "timeout"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.NE0009, app.getString(R.string.server_res_timeout_err)), message(dialog));
        String shown = app.getString(R.string.web_notice) + "2";
        webView.loadUrl(shown);
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(shown, shadowOf(webView).getLastLoadedUrl());
        assertEquals("1.0.0", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-App-Version"));
    }

    @Test
    public void myPageOpensWithTheTokenAndReloadFetchesANewOne() throws Exception {
        // The stored TLSC identifies the member, whom the server knows with the token tok=1.
        prefs.edit().putString("TLSC", "T-1").commit();
        api.putMember("T-1", "0", "tok=1", "");
        STM110Fragment myPage = new STM110Fragment();
        host(myPage);
        WebView webView = myPage.requireView().findViewById(R.id.webView);
        // The token is URL-encoded in Shift_JIS as app_id_tkn, so tok=1 becomes tok%3D1 and its =
        // can't split the query.
        String first = app.getString(R.string.web_mypage) + "?app_id_tkn=" + URLEncoder.encode("tok=1", "sjis");
        idleUntil(() -> first.equals(shadowOf(webView).getLastLoadedUrl()));

        api.putMember("T-1", "0", "tok2", "");
        myPage.requireView().findViewById(R.id.refresh).performClick();
        // tok2 needs no escaping, so the second URL is compared with the raw token.
        idleUntil(() -> (app.getString(R.string.web_mypage) + "?app_id_tkn=tok2").equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void myPageShowsMaintenanceAndErrorAnswers() throws Exception {
        String maintenance = app.getString(R.string.web_host) + "/maintenance/";
        api.setMaintenance(maintenance);
        // Maintenance on the server sends STM110 on to STM030 with the maintenance URL. The server
        // is reset afterwards, so later fragments get normal answers.
        MainActivity host = host(new STM110Fragment());
        idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(STM030Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(maintenance, started.getStringExtra("URL"));
        api.setMaintenance(null);

        // No stored member id: status 1 with the parameter error 22.
        STM110Fragment noMember = new STM110Fragment();
        host(noMember);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // With no stored TLSC, the error code appears with a leading colon in NE0019.
        assertEquals(app.getString(R.string.NE0019, ":22"), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // Nothing was loaded: reload asks for the token again and opens the page.
        prefs.edit().putString("TLSC", "T-2").commit();
        api.putMember("T-2", "0", "tok3", "");
        // Reload fetches the token again even though nothing was loaded before, now using the
        // newly stored TLSC.
        noMember.requireView().findViewById(R.id.refresh).performClick();
        WebView noMemberView = noMember.requireView().findViewById(R.id.webView);
        idleUntil(() -> (app.getString(R.string.web_mypage) + "?app_id_tkn=tok3").equals(shadowOf(noMemberView).getLastLoadedUrl()));

        // An API error code set on the server is shown through NE0004.
        api.setApiError("E500");
        host(new STM110Fragment());
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.NE0004, "E500"), message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Works for the AppCompat dialogs these screens show, which put their message in
     * android.R.id.message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

/*
 * Starts the older STM-numbered web screens from Intents that carry a URL extra and, when asked,
 * FIRST_ACTIVITY. Each test then drives a screen through its buttons, key events and WebView
 * shadow. Robolectric loads no real pages, so the tests set canGoBack, push history entries and
 * fire onPageFinished by hand. Result codes, transition animations, dialogs, permission requests
 * and preferences are read back from shadows, and screen hits from log entries tagged GAv4.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The older generation's web screens, each started as Android starts it: an Intent with the
 * extras it reads.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderWebScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Joins a string resource, either a host or a page base, to a path, so expected URLs follow
     * the build's resources.
     */
    private String url(int id, String path) {
        return context.getString(id) + path;
    }

    /**
     * setup runs the full create, start and resume cycle. FIRST_ACTIVITY decides how close ends
     * the screen: with the flag, close returns a result code; without it, close slides the screen
     * down.
     */
    private <T extends Activity> T start(Class<T> screen, String url, boolean firstActivity) {
        Intent intent = new Intent(context, screen).putExtra("URL", url);
        if (firstActivity) {
            intent.putExtra("FIRST_ACTIVITY", true);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Reads the text under the platform message id, for dialogs that ShadowDialog.getLatestDialog
     * returns as a plain Dialog.
     */
    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * All four screens must pass the same toolbar checks: back and next follow the WebView
     * history, reload reloads, and close returns FINISH_ACTIVITY_CODE 10000 when the screen was
     * started first.
     */
    @Test
    public void pageScreensFollowTheHistoryAndReturnTheFinishCodeOnClose() {
        for (Class<? extends Activity> screen : new Class[] {STM010Activity.class, STM060Activity.class,
                STM070Activity.class, STM020Activity.class}) {
            String first = url(R.string.web_host, "/first");
            Activity activity = start(screen, first, true);
            WebView webView = webView(activity);
            ShadowWebView page = shadowOf(webView);
            assertEquals(first, page.getLastLoadedUrl());

            // The finished-page callback is fired through the captured client; with no history
            // yet, it leaves both back and next disabled.
            page.getWebViewClient().onPageFinished(webView, webView.getUrl());
            assertFalse(activity.findViewById(R.id.backButton).isEnabled());
            assertFalse(activity.findViewById(R.id.nextButton).isEnabled());

            // loadUrl does not change canGoBack on the shadow, so it is set by hand before the
            // next callback enables back.
            webView.loadUrl(url(R.string.web_host, "/second"));
            page.setCanGoBack(true);
            page.getWebViewClient().onPageFinished(webView, webView.getUrl());
            assertTrue(activity.findViewById(R.id.backButton).isEnabled());
            activity.findViewById(R.id.backButton).performClick();
            // Back and reload act on the WebView, and the shadow counts each call once.
            assertEquals(1, page.getGoBackInvocations());
            activity.findViewById(R.id.reloadButton).performClick();
            assertEquals(1, page.getReloadInvocations());

            // As a first screen, close sets RESULT_OK with 10000 in the result Intent and does not
            // use slide_down.
            activity.findViewById(R.id.closeButton).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(10000, shadowOf(activity).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
            assertNotEquals(R.anim.slide_down, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        }
    }

    /**
     * Screens not started first slide down on close. The back key goes back in the page while the
     * WebView can and finishes the screen only when it cannot.
     */
    @Test
    public void closingAScreenNotFirstSlidesItDownAndBackWalksTheHistoryFirst() {
        // Without FIRST_ACTIVITY, close keeps the screen below still with R.anim.hold while this
        // one slides down.
        STM010Activity closed = start(STM010Activity.class, url(R.string.web_host, "/a"), false);
        closed.findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(R.anim.hold, shadowOf(closed).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_down, shadowOf(closed).getPendingTransitionExitAnimationResourceId());

        STM060Activity backed = start(STM060Activity.class, url(R.string.web_host, "/a"), false);
        shadowOf(webView(backed)).setCanGoBack(true);
        // With history available, the back key becomes one goBack and the screen stays open.
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(backed.isFinishing());
        assertEquals(1, shadowOf(webView(backed)).getGoBackInvocations());
        shadowOf(webView(backed)).setCanGoBack(false);
        // Once there is no history, the same key finishes the screen with the slide_down exit.
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());
        assertEquals(R.anim.slide_down, shadowOf(backed).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * Only pages on web_host get the app's identifying headers.
     */
    @Test
    public void pagesOfTheAppsHostGetTheAppHeadersAndOtherSitesNone() {
        // An own-host page receives X-App-Version 1.0.0 and X-App-Platform Android.
        STM010Activity own = start(STM010Activity.class, url(R.string.web_host, "/a"), false);
        assertEquals("1.0.0", shadowOf(webView(own)).getLastAdditionalHttpHeaders().get("X-App-Version"));
        assertEquals("Android", shadowOf(webView(own)).getLastAdditionalHttpHeaders().get("X-App-Platform"));

        // A foreign host gets an empty header map, not a map with the headers left out.
        STM010Activity other = start(STM010Activity.class, "http://localhost:1/a", false);
        assertTrue(shadowOf(webView(other)).getLastAdditionalHttpHeaders().isEmpty());
    }

    /**
     * The browser button asks first with NI0001. No starts nothing, and yes opens the page now
     * shown, not the start URL.
     */
    @Test
    public void browserButtonOpensTheShownPageOutsideAfterYes() {
        for (Class<? extends Activity> screen : new Class[] {STM070Activity.class, STM020Activity.class}) {
            Activity activity = start(screen, url(R.string.web_host, "/a"), false);
            String shown = url(R.string.web_host, "/b");
            // Loading /b after the screen starts lets the test prove that the shown page is what
            // leaves, not the URL extra.
            webView(activity).loadUrl(shown);

            activity.findViewById(R.id.blowserButton).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.NI0001), shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Idling runs any work the dialog button posted before the test looks for a started
            // activity.
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(activity).getNextStartedActivity());

            activity.findViewById(R.id.blowserButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(shown, browser.getDataString());
        }
    }

    /**
     * On the camera page's host, STM020Activity asks for the camera before loading, and it loads
     * whatever the answer. Other hosts, or an existing grant, load at once.
     */
    @Test
    public void cameraPageAsksForTheCameraBeforeItLoadsWhateverTheAnswer() {
        String cameraPage = "https://app.service.example/scan";
        STM020Activity asking = start(STM020Activity.class, cameraPage, false);
        // Nothing is loaded yet; the only trace of setup is the request made with
        // REQUEST_CODE_CAMERA.
        assertNull(shadowOf(webView(asking)).getLastLoadedUrl());
        assertEquals(STM020Activity.REQUEST_CODE_CAMERA, shadowOf(asking).getLastRequestedPermission().requestCode);
        // A denial still loads the page, so the load waits only for an answer to arrive.
        asking.onRequestPermissionsResult(STM020Activity.REQUEST_CODE_CAMERA,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(cameraPage, shadowOf(webView(asking)).getLastLoadedUrl());

        // A web_host page records no permission request and loads during setup.
        STM020Activity otherHost = start(STM020Activity.class, url(R.string.web_host, "/a"), false);
        assertNull(shadowOf(otherHost).getLastRequestedPermission());
        assertEquals(url(R.string.web_host, "/a"), shadowOf(webView(otherHost)).getLastLoadedUrl());

        // With the grant already held, the camera page loads during setup without asking.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        STM020Activity granted = start(STM020Activity.class, cameraPage, false);
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(cameraPage, shadowOf(webView(granted)).getLastLoadedUrl());
    }

    /**
     * The title is shown only for the page under kiyakuUrl. A maintenance page keeps its flag and
     * loads normally, and a cancelled result for 9010 shows NE0010.
     */
    @Test
    public void termsPageShowsItsTitleOnlyForTheTermsUrlAndTheUpdateResultShowsItsMessage() {
        STM030Activity terms = start(STM030Activity.class, url(R.string.kiyakuUrl, "index.html"), false);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.titleText).getVisibility());

        Intent maintenance = new Intent(context, STM030Activity.class)
                .putExtra("URL", url(R.string.web_host, "/maintenance")).putExtra("MAINTENANCE", true);
        STM030Activity page = Robolectric.buildActivity(STM030Activity.class, maintenance).setup().get();
        // For any other URL the title is made INVISIBLE, so it keeps its space, rather than GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.titleText).getVisibility());
        assertTrue(page.isMaintenance());
        assertEquals(url(R.string.web_host, "/maintenance"), shadowOf(webView(page)).getLastLoadedUrl());

        // A RESULT_CANCELED for request 9010 with no data shows the NE0010 message in a dialog.
        page.onActivityResult(9010, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.NE0010), dialogMessage(ShadowDialog.getLatestDialog()));

        page.findViewById(R.id.closeButton).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Of three STM050 pages, only the login path and the tutorial path with a suffix send a
     * screenview hit. The expected count is therefore 2, and /other/ is not tracked.
     */
    @Test
    public void loginAndTutorialPagesAreTrackedAsTheirScreens() {
        ShadowLog.clear();
        start(STM050Activity.class, url(R.string.web_host, context.getString(R.string.web_login)), false);
        start(STM050Activity.class, url(R.string.web_host, context.getString(R.string.web_tutorial) + "1"), false);
        start(STM050Activity.class, url(R.string.web_host, "/other/"), false);
        // Each hit appears as one GAv4 log line, so counting lines that contain t=screenview
        // counts the screens tracked.
        long screens = ShadowLog.getLogsForTag("GAv4").stream().filter(l -> l.msg.contains("t=screenview")).count();
        assertEquals(2, screens);
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("cd=/login/")));
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("cd=/tutorial/")));
    }

    /**
     * The card page forces full brightness. Reload on the card reloads the bare card URL, and
     * reload elsewhere calls WebView.reload. The settings sheet's switch writes its preference at
     * once.
     */
    @Test
    public void mobileTCardShowsAtFullBrightnessReloadsTheCardAndStoresThePriorityFromItsSheet() {
        String card = url(R.string.mbTcardBcdUrl, "?no=1");
        STM080Activity activity = start(STM080Activity.class, card, false);
        // screenBrightness 1.0 is the window's maximum, set while the card is shown.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        WebView webView = webView(activity);
        assertEquals(card, shadowOf(webView).getLastLoadedUrl());

        // On the card, reload loads mbTcardBcdUrl without the ?no=1 query. It does this through
        // loadUrl with the app headers, so reload() is never called.
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(context.getString(R.string.mbTcardBcdUrl), shadowOf(webView).getLastLoadedUrl());
        assertEquals("1.0.0", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-App-Version"));
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // Away from the card, reload becomes a plain WebView reload and the brightness drops back
        // below 1.0.
        webView.loadUrl(url(R.string.web_host, "/other"));
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 1.0f);

        // The sheet is a SettingsDialogFragment that is added once the looper runs, so its dialog
        // is found by scanning the fragment list.
        activity.findViewById(R.id.settings_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof STM080Activity.SettingsDialogFragment) {
                sheet = ((DialogFragment) fragment).getDialog();
            }
        }
        Switch priority = sheet.findViewById(R.id.mobile_t_card_switch);
        assertFalse(priority.isChecked());
        // Each toggle writes PRIORITY_MOBILE_T_CARD_FLG at once. The two reads use opposite
        // defaults, so each result must come from a stored value.
        priority.setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRIORITY_MOBILE_T_CARD_FLG", false));
        priority.setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRIORITY_MOBILE_T_CARD_FLG", true));
    }

    /**
     * Going back from the card to another page must undo the full brightness.
     */
    @Test
    public void backKeyFromTheCardToAnotherPageRestoresTheBrightness() {
        String card = url(R.string.mbTcardBcdUrl, "?no=1");
        STM080Activity activity = start(STM080Activity.class, card, false);
        ShadowWebView page = shadowOf(webView(activity));
        // History is /other followed by the card. The back key therefore lands on a page that is
        // not the card, and the brightness must fall below 1.0.
        page.pushEntryToHistory(url(R.string.web_host, "/other"));
        page.pushEntryToHistory(card);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 1.0f);
    }
}

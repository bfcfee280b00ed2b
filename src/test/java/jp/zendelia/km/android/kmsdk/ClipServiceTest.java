/*
 * Each test builds a KmSdk, lets it ask for ClipService, and replays that start through a
 * ServiceController so that the service is created and then given onStartCommand. Copying text to
 * the clipboard should make the service add a popup window. The helpers find that popup among the
 * WindowManager's views by its keyword TextView. Yes, No, an outside touch and the stop checkbox
 * then decide what is launched, closed or stopped. The overlay permission is expected to gate both
 * starting the service and showing a popup.
 */
package jp.zendelia.km.android.kmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import jp.co.welsalor.tapps.R;
import jp.co.welsalor.tapps.SOT010Activity;
import jp.co.welsalor.tapps.ShowUActivity;

/**
 * The clipboard search: ClipService started through KmSdk as Android starts it, a copied text, the
 * popup and its answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipServiceTest {

    /**
     * The activity the search intent must name; FLAGS goes into KmSdk and must come back unchanged
     * on that intent.
     */
    private static final String TARGET = ShowUActivity.class.getName();
    private static final String NOTIFICATION_TARGET = SOT010Activity.class.getName();
    private static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted by default because a popup needs it; the last test takes
        // it away itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** KmSdk's start, delivered to the service as Android does: create, then onStartCommand. */
    private ClipService start(boolean useBrowser, String env) {
        // The notification icon is looked up by name; getIdentifier gives 0 if no such mipmap
        // exists.
        KmSdk kmSdk = new KmSdk(app, app.getPackageName(), useBrowser, TARGET, env, FLAGS,
                NOTIFICATION_TARGET, app.getResources().getIdentifier("lp_ic_alpha_only", "mipmap", app.getPackageName()));
        kmSdk.startService();
        // Robolectric only records the start request without running the service, so the test
        // checks its target and then drives the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipService.class.getName(), started.getComponent().getClassName());
        ServiceController<ClipService> controller = Robolectric.buildService(ClipService.class, started);
        // No start flags, start id 1.
        return controller.create().startCommand(0, 1).get();
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** The popups among the windows shown. */
    private List<View> shownViews(ClipService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = new ArrayList<>();
        // A view counts as a popup only if it holds tv_search_key_word; any other window the
        // service adds is ignored.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.tv_search_key_word) != null) {
                popups.add(view);
            }
        }
        return popups;
    }

    private View popup(ClipService service) {
        List<View> views = shownViews(service);
        // Fails the test unless exactly one popup is shown at that moment.
        assertEquals(1, views.size());
        return views.get(0);
    }

    @Test
    public void copiedTextShowsPopupAndYesOpensTheSearch() {
        ClipService service = start(false, "env_product");

        copy("コーヒー豆");
        View popup = popup(service);
        // The label is the keyword in brackets followed by search_note.
        assertEquals("[コーヒー豆]" + app.getString(R.string.search_note),
                ((TextView) popup.findViewById(R.id.tv_search_key_word)).getText().toString());

        popup.findViewById(R.id.buttonYes).performClick();

        assertTrue(shownViews(service).isEmpty());
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(TARGET, search.getComponent().getClassName());
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(FLAGS, search.getFlags());
        // The copied text sits in the path percent-encoded as UTF-8, and searchfrom=clip marks
        // where the search came from.
        assertEquals(app.getString(R.string.tsite_product_url) + "/search/%E3%82%B3%E3%83%BC%E3%83%92%E3%83%BC%E8%B1%86?searchfrom=clip",
                search.getStringExtra(Intent.EXTRA_RETURN_RESULT));

        // ShowU takes it as a search of the app's own site and loads it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Building ShowUActivity from the same intent checks the receiving side: it must stay open
        // and load exactly that URL in its WebView.
        ShowUActivity showU = Robolectric.buildActivity(ShowUActivity.class, search).setup().get();
        assertFalse(showU.isFinishing());
        assertEquals(search.getStringExtra(Intent.EXTRA_RETURN_RESULT),
                shadowOf((WebView) showU.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void searchUrlFollowsEnvironmentAndKeywordRules() {
        ClipService service = start(false, "env_staging");
        int maxKeyword = app.getResources().getInteger(R.integer.max_keyword_length);
        int maxDisplay = app.getResources().getInteger(R.integer.max_display_length);
        StringBuilder longWord = new StringBuilder();
        // A run of x five characters longer than max_keyword_length, so that both the display cut
        // and the keyword cut take effect.
        while (longWord.length() < maxKeyword + 5) {
            longWord.append('x');
        }
        // Newline and tab are expected to turn into spaces; the parentheses stay ASCII in the
        // label but turn full-width in the searched keyword.
        copy("a(b)\nc\td" + longWord);

        String keyword = "a(b) c d" + longWord;
        // The label keeps the first max_display_length characters and then label_and_others; e.g.
        // if that length were 10, the label would begin [a(b) c dxx.
        assertEquals("[" + keyword.substring(0, maxDisplay) + app.getString(R.string.label_and_others) + "]"
                        + app.getString(R.string.search_note),
                ((TextView) popup(service).findViewById(R.id.tv_search_key_word)).getText().toString());
        popup(service).findViewById(R.id.buttonYes).performClick();

        String url = shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_RETURN_RESULT);
        // With a site URL that has no path of its own, segment 0 is search and segment 1 is the
        // keyword, already decoded by Uri.
        String searched = android.net.Uri.parse(url).getPathSegments().get(1);
        assertTrue(url, url.startsWith(app.getString(R.string.tsite_staging_url) + "/search/"));
        // The keyword is cut to max_keyword_length after the parentheses have been widened.
        assertEquals(("a（b） c d" + longWord).substring(0, maxKeyword), searched);
    }

    @Test
    public void anotherEnvironmentSearchesTheProductSite() {
        // An environment that is neither env_product nor env_staging is expected to fall back to
        // the product site.
        ClipService service = start(false, "env_dev");
        copy("soap");
        popup(service).findViewById(R.id.buttonYes).performClick();
        assertEquals(app.getString(R.string.tsite_product_url) + "/search/soap?searchfrom=clip",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_RETURN_RESULT));
    }

    @Test
    public void yesWithUseBrowserOpensTheSearchInABrowser() {
        ClipService service = start(true, "env_product");
        copy("soap");
        popup(service).findViewById(R.id.buttonYes).performClick();

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.tsite_product_url) + "/search/soap?searchfrom=clip",
                browser.getDataString());
        // The browser intent must not go to ShowUActivity; an intent with no component passes this
        // check.
        assertFalse(TARGET.equals(browser.getComponent() == null ? null : browser.getComponent().getClassName()));
    }

    @Test
    public void noOrTouchOutsideClosesAndTheStopBoxStopsTheService() {
        ClipService service = start(false, "env_product");

        copy("first");
        popup(service).findViewById(R.id.buttonNo).performClick();
        assertTrue(shownViews(service).isEmpty());

        copy("second");
        long now = SystemClock.uptimeMillis();
        // An outside touch is played by dispatching ACTION_OUTSIDE at 0,0 straight to the popup.
        popup(service).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(shownViews(service).isEmpty());
        // Neither No nor an outside touch may open the search or stop the service while the stop
        // box is unticked.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStoppedService());

        copy("third");
        View popup = popup(service);
        ((CheckBox) popup.findViewById(R.id.cb_stop_listener)).setChecked(true);
        popup.findViewById(R.id.buttonNo).performClick();
        assertTrue(shownViews(service).isEmpty());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ClipService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void overlayPermissionIsAskedBeforeTheServiceStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KmSdk kmSdk = new KmSdk(host, app.getPackageName(), false, TARGET, "env_product", FLAGS,
                NOTIFICATION_TARGET, 0);

        kmSdk.startService();
        // Without overlay permission, startService must start nothing and instead open the overlay
        // settings for this package, started for a result from the host activity.
        assertNull(shadowOf(app).getNextStartedService());
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // A running service shows no popup once the permission is taken back.
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted for the start and revoked afterwards, so the service has to
        // check it again each time text is copied.
        ClipService service = start(false, "env_product");
        ShadowSettings.setCanDrawOverlays(false);
        copy("tea");
        assertTrue(shownViews(service).isEmpty());
    }
}

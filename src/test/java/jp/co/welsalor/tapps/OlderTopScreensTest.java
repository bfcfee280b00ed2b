/*
 * Drives ShowUActivity and SOT020Activity under Robolectric from the Intents the system would
 * deliver, then reads the outcome from shadows. The url helper joins the web_host resource to a
 * path, so every in-app address follows the host that the build's resources define. clipSearch
 * builds the web-search Intent. loaded reads the last URL the screen handed to its WebView, and
 * that is how the tests tell a page shown inside the app from one passed to the browser.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The older generation's top, search-result and version screens, each started as Android starts
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderTopScreensTest {

    /**
     * The Robolectric application, whose resources are the same ones the activities read, so
     * expected strings come from the same place.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String url(String path) {
        return context.getString(R.string.web_host) + path;
    }

    /**
     * Gives null while the screen has loaded nothing, which the camera-question check depends on.
     */
    private static String loaded(Activity activity) {
        return shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * The target travels in the RETURN_RESULT extra of an ACTION_WEB_SEARCH Intent, not as the
     * Intent's data.
     */
    private static Intent clipSearch(Context context, String url) {
        return new Intent(context, ShowUActivity.class).setAction(Intent.ACTION_WEB_SEARCH)
                .putExtra("android.intent.extra.RETURN_RESULT", url);
    }

    /**
     * A clip search on the app's host loads inside ShowUActivity, but only after the camera
     * question has been answered. A later search replaces the page in the same activity, and a URL
     * extra opens an in-app page directly.
     */
    @Test
    public void clipSearchShowsItsResultsAfterTheCameraQuestionAndANewSearchReplacesThem() {
        String results = url("/search?searchfrom=clip");
        ActivityController<ShowUActivity> controller =
                Robolectric.buildActivity(ShowUActivity.class, clipSearch(context, results)).setup();
        ShowUActivity activity = controller.get();
        // Without the camera grant, setup loads nothing and records a permission request with code
        // 90 instead.
        assertNull(loaded(activity));
        assertEquals(90, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so the grant is delivered by hand and
        // only then does the results page load.
        activity.onRequestPermissionsResult(90, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(results, loaded(activity));
        // The load carries the X-App-Version header, which here holds the test build's 1.0.0.
        assertEquals("1.0.0", shadowOf(activity.<android.webkit.WebView>findViewById(R.id.webView))
                .getLastAdditionalHttpHeaders().get("X-App-Version"));

        // Granting at the application level lets the second search skip the question, so newIntent
        // loads it at once and the activity stays open.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        String next = url("/search?searchfrom=clip#second");
        controller.newIntent(clipSearch(context, next));
        assertEquals(next, loaded(activity));
        assertFalse(activity.isFinishing());

        // A URL extra without the search action is a second way in and loads the page without a
        // permission step.
        ShowUActivity byUrl = Robolectric.buildActivity(ShowUActivity.class,
                new Intent(context, ShowUActivity.class).putExtra("URL", url("/item/1"))).setup().get();
        assertEquals(url("/item/1"), loaded(byUrl));
    }

    /**
     * Any address that is not a clip search on the app's host makes ShowUActivity hand it to the
     * browser and finish.
     */
    @Test
    public void otherSearchesAndOtherSitesGoToTheBrowser() {
        // The first target is on the app's host but is not a clip search; the second is a clip
        // search on a foreign host. Both must leave the app.
        String[] outside = {url("/search?q=shoes"), "http://localhost:1/search?searchfrom=clip"};
        for (String target : outside) {
            ShowUActivity activity = Robolectric.buildActivity(ShowUActivity.class, clipSearch(context, target)).setup().get();
            assertTrue(activity.isFinishing());
            // The shadow records the started Intent instead of launching anything, so its action
            // and data can be checked.
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(target, browser.getDataString());
        }
        // A foreign address given through the URL extra leaves the same way.
        ShowUActivity byUrl = Robolectric.buildActivity(ShowUActivity.class,
                new Intent(context, ShowUActivity.class).putExtra("URL", "http://localhost:1/a")).setup().get();
        assertTrue(byUrl.isFinishing());
        assertEquals("http://localhost:1/a", shadowOf(byUrl).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionScreenShowsNameVersionAndLicence() {
        // Clearing the log first stops hits from earlier tests from satisfying the ver_info check
        // below.
        ShadowLog.clear();
        SOT020Activity activity = Robolectric.buildActivity(SOT020Activity.class,
                new Intent(context, SOT020Activity.class)).setup().get();
        assertEquals(context.getString(R.string.app_disp_name), ((TextView) activity.findViewById(R.id.appNameText)).getText().toString());
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
        assertEquals(context.getString(R.string.opensorce_licence), ((TextView) activity.findViewById(R.id.licenceText)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains("cd=/ver_info/")));

        // Closing finishes the screen with slide_down as its recorded exit transition.
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_down, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }
}

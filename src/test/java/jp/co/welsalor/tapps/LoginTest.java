/*
 * Runs the login page in HalfModalActivity against a local web API server that is started and
 * stopped around each test. The test calls the page bridge's completedLogin and logout as the page
 * script would. A successful login writes member values to the preferences, sets the push member
 * ID and stores the welcome measures from the server's update info, then finishes with a result
 * code. Later logins show when stored measures are kept and when they are replaced. An error
 * status clears the stored login behind a dialog, and logout clears further values.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.await;
import static jp.co.welsalor.tapps.PageTestSupport.bridge;
import static jp.co.welsalor.tapps.PageTestSupport.pageWebView;
import static jp.co.welsalor.tapps.PageTestSupport.sealTlsc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.welcome.Measure;
import app.welcome.WelcomeRepository;
import jp.co.evvetro.ppsdk.core.PPSDKManager;
import storage.PreferenceStore;
import webapi.WebApiServer;

/** Job 4: a completed login stores the member and the welcome measures, then the screen ends with 4010; logout with 3010. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private WebApiServer api;

    @Before
    public void startApi() throws Exception {
        api = WebApiServer.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * The login page is opened by URL in SCREEN_CONTROL_JSON, the same extra that carries URLs for
     * the top page's links.
     */
    private HalfModalActivity loginPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HalfModalActivity.class)
                .putExtra("SCREEN_CONTROL_JSON", "{\"URL\":\"http://127.0.0.1:18080/login\"}");
        return Robolectric.buildActivity(HalfModalActivity.class, intent).setup().get();
    }

    /**
     * Runs the work on a separate single thread and blocks for its result. get() rethrows any
     * failure as ExecutionException, which fails the test.
     */
    private static <T> T offMainThread(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void completedLoginStoresMemberAndWelcomeThenFinishes4010() throws Exception {
        // The member ID sealed as the login hands it over. The assertions later expect the plain
        // ID back as the push member ID.
        String tlsc = sealTlsc("member-0042");
        // Update info with a date and one type-1 measure whose start-to-end window spans the
        // present, so it is current when read back.
        api.setUpdateInfo("2026-12-01 10:00", new JSONArray().put(new JSONObject()
                .put("measures_id", "M1").put("type", "1").put("category", "0").put("title", "Welcome")
                .put("message", "Hello").put("navi", 1).put("start", "2000-01-01 00:00").put("end", "2999-12-31 23:59")
                .put("detail_url1", "http://127.0.0.1:18080/a").put("detail_url2", "http://127.0.0.1:18080/b")));
        HalfModalActivity page = loginPage();

        // The assertions map the arguments as status 0, the sealed TLSC, the auth time, the point
        // count 1200, an empty value, T card flag 1 and a trailing 0.
        bridge(pageWebView(page, R.id.web_view2)).completedLogin("0", tlsc, "20261201093000", "1200", "", "1", "0");
        // Finishing follows asynchronous work, so the test waits for it with await.
        await(page::isFinishing);

        SharedPreferences prefs = PreferenceStore.getPreferences(page);
        assertTrue(prefs.getBoolean("LOGIN_FLG", false));
        assertEquals("1200", prefs.getString("TPOINT", null));
        assertEquals("1", prefs.getString("T_CARD_FLG", null));
        assertEquals(tlsc, prefs.getString("TLSC", null));
        assertEquals("20261201093000", prefs.getString("LAST_AUTH_DATE", null));
        // On a first login the auth time also becomes START_FIRST_DATE. It is further reformatted
        // from yyyyMMddHHmmss to yyyy-MM-dd HH:mm, dropping the seconds, into FIRST_T_LOGIN_DATE.
        assertEquals("20261201093000", prefs.getString("START_FIRST_DATE", null));
        assertEquals("2026-12-01 09:30", prefs.getString("FIRST_T_LOGIN_DATE", null));
        assertEquals("member-0042", PPSDKManager.sharedManager(page).getPushMemberId());
        // WELCOME_LAST_DATE holds the update info's date, the value later logins compare against.
        assertEquals("2026-12-01 10:00", prefs.getString("WELCOME_LAST_DATE", null));
        Measure welcome = offMainThread(() -> new WelcomeRepository(page).getLatestMeasure(1));
        assertEquals("Welcome", welcome.getTitle());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(4010, shadowOf(page).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));

        // A second login with update info no newer than the last one keeps the measures and finishes at once.
        HalfModalActivity again = loginPage();
        // This time the six-argument form is used, with a newer auth time and 1300 points.
        bridge(pageWebView(again, R.id.web_view2)).completedLogin("0", tlsc, "20261202093000", "1300", "", "1");
        await(again::isFinishing);
        assertEquals(4010, shadowOf(again).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
        // START_FIRST_DATE keeps the first login's value instead of taking the second's.
        assertEquals("20261201093000", prefs.getString("START_FIRST_DATE", null));
        assertNotNull(offMainThread(() -> new WelcomeRepository(again).getLatestMeasure(1)));

        // Update info without a date, which can't be compared with the last one, replaces the measures.
        api.setUpdateInfo(null, new JSONArray().put(new JSONObject().put("measures_id", "M2").put("type", "1")
                .put("category", "0").put("title", "Other").put("navi", 1)
                .put("start", "2000-01-01 00:00").put("end", "2999-12-31 23:59")));
        HalfModalActivity third = loginPage();
        bridge(pageWebView(third, R.id.web_view2)).completedLogin("0", tlsc, "20261203093000", "1400", "", "1");
        await(third::isFinishing);
        assertEquals(4010, shadowOf(third).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
        // The title Other shows the stored measures were replaced by M2.
        assertEquals("Other", offMainThread(() -> new WelcomeRepository(third).getLatestMeasure(1)).getTitle());
    }

    @Test
    public void loginErrorsClearTheLoginAndLogoutFinishes3010() throws Exception {
        HalfModalActivity page = loginPage();
        SharedPreferences prefs = PreferenceStore.getPreferences(page);
        // commit, not apply, so the values are written before the page reads them.
        prefs.edit().putBoolean("LOGIN_FLG", true).putString("TPOINT", "5").putInt("NEWS_UNREAD_COUNT", 2).commit();

        // Status 2 with empty values counts as an error. A dialog shows, and LOGIN_FLG and TPOINT
        // are already removed before it is closed.
        bridge(pageWebView(page, R.id.web_view2)).completedLogin("2", "", "", "", "", "");
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("LOGIN_FLG"));
        assertFalse(prefs.contains("TPOINT"));
        // Closing the error dialog finishes the page.
        dialog.findViewById(R.id.btn_open).performClick();
        assertTrue(page.isFinishing());

        HalfModalActivity other = loginPage();
        // Logout needs no await: finishing and the preference removals have happened by the time
        // it returns.
        bridge(pageWebView(other, R.id.web_view2)).logout();
        assertTrue(other.isFinishing());
        assertEquals(3010, shadowOf(other).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
        assertFalse(prefs.contains("NEWS_UNREAD_COUNT"));
        assertNull(prefs.getString("TPOINT", null));
    }
}

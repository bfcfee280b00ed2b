/*
 * Runs WelcomeRepository on a worker thread under Robolectric: each test syncs a measure list,
 * then asks which measure to show for a given time and navi number. Window starts are kept in
 * default SharedPreferences under WELCOME_LOTTO_DATE, WELCOME_COUPON_DATE, FIRST_T_LOGIN_DATE and
 * WELCOME_LAST_DATE, which the tests read or set directly to move a window.
 */
package app.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The welcome date rules: how long a measure stays to be shown after its window opens. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeRepositoryTest {

    /**
     * Minute precision, the same format as the start, end and update dates in the synced JSON.
     */
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Converts a time shifted the given number of hours back into the repository's text form.
     */
    private static String hoursAgo(int hours) {
        return LocalDateTime.now().minusHours(hours).format(MINUTES);
    }

    /**
     * Every repository call is run on its own single-thread executor and waited for; a failure
     * comes back wrapped in an ExecutionException.
     */
    private static <T> T onWorker(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * One measure W1 on navi 2, open from long ago to far ahead, with welcome_time "3"; only type
     * and category vary.
     */
    private static WelcomeRepository repositoryWith(String type, String category) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WelcomeRepository repository = new WelcomeRepository(context);
        JSONObject info = new JSONObject().put("update_date", "2026-12-01 10:00").put("info", new JSONArray()
                .put(new JSONObject().put("measures_id", "W1").put("type", type).put("category", category)
                        .put("navi", 2).put("welcome_time", "3")
                        .put("start", "2000-01-01 00:00").put("end", "2999-12-31 23:59")));
        // Sync runs on the worker like every other call and must finish before the repository is
        // returned.
        onWorker(() -> {
            repository.syncMeasures(info);
            return null;
        });
        return repository;
    }

    @Test
    public void welcomeWindowOpensAtTheGivenDate() throws Exception {
        WelcomeRepository repository = repositoryWith("0", "0");
        // With welcome_time "3", a window opened 2 hours ago shows W1, one opened 4 hours ago has
        // closed, and navi 3 never matches the measure's navi 2.
        assertEquals("W1", onWorker(() -> repository.getMeasureToShow(hoursAgo(2), 2)).getId());
        assertNull(onWorker(() -> repository.getMeasureToShow(hoursAgo(4), 2)));
        assertNull(onWorker(() -> repository.getMeasureToShow(hoursAgo(2), 3)));
    }

    @Test
    public void lottoWindowOpensAtTheFirstShowing() throws Exception {
        // Type "1" makes the window start at the first showing instead of at the date passed in.
        WelcomeRepository repository = repositoryWith("1", "0");
        String now = LocalDateTime.now().format(MINUTES);
        android.content.SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The first showing at the current time returns W1 and must store WELCOME_LOTTO_DATE.
        assertEquals("W1", onWorker(() -> repository.getMeasureToShow(now, 2)).getId());
        assertNotNull(prefs.getString("WELCOME_LOTTO_DATE", null));
        // Backdating that stored start by 4 hours closes the 3-hour window, although "now" is
        // passed again.
        prefs.edit().putString("WELCOME_LOTTO_DATE", hoursAgo(4)).commit();
        assertNull(onWorker(() -> repository.getMeasureToShow(now, 2)));
        // coupons count from their own first showing
        assertNull(prefs.getString("WELCOME_COUPON_DATE", null));
    }

    @Test
    public void markShownTakesTheMeasureOutOfTheShowing() throws Exception {
        // Type "1" with category "1": the test uses the first-login date to decide which marks
        // remove W1.
        WelcomeRepository repository = repositoryWith("1", "1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("FIRST_T_LOGIN_DATE", "2030-01-01 00:00").commit();
        // measures that began before the first login are not among those of the first login
        onWorker(() -> {
            // Marked at the first-login date itself, W1 must stay the latest measure for navi 2.
            repository.markShown("2030-01-01 00:00", 2, "1");
            return null;
        });
        assertEquals("W1", onWorker(() -> repository.getLatestMeasure(2)).getId());
        onWorker(() -> {
            // A mark with a date before the measure's start removes W1, so getLatestMeasure then
            // returns null.
            repository.markShown("1999-01-01 00:00", 2, "1");
            return null;
        });
        assertNull(onWorker(() -> repository.getLatestMeasure(2)));
    }

    @Test
    public void anEntryLackingAKeyIsSkippedAndOneWithoutWelcomeTimeHasNoWindow() throws Exception {
        // W0 lacks start and end and must be dropped; W2 has them but no welcome_time.
        Context context = RuntimeEnvironment.getApplication();
        WelcomeRepository repository = new WelcomeRepository(context);
        JSONObject info = new JSONObject().put("update_date", "2026-12-02 10:00").put("info", new JSONArray()
                .put(new JSONObject().put("measures_id", "W0").put("type", "1").put("category", "0").put("navi", 2))
                .put(new JSONObject().put("measures_id", "W2").put("type", "1").put("category", "0").put("navi", 2)
                        .put("start", "2000-01-01 00:00").put("end", "2999-12-31 23:59")));
        onWorker(() -> {
            repository.syncMeasures(info);
            return null;
        });
        // The sync stores the list's update_date as WELCOME_LAST_DATE.
        assertEquals("2026-12-02 10:00",
                PreferenceManager.getDefaultSharedPreferences(context).getString("WELCOME_LAST_DATE", null));
        // the first showing starts the lotto window; with no welcome_time it stays open
        String now = LocalDateTime.now().format(MINUTES);
        assertEquals("W2", onWorker(() -> repository.getMeasureToShow(now, 2)).getId());
        // Asking again returns W2 again: the first showing opened its window, and without a
        // welcome_time it does not close.
        assertEquals("W2", onWorker(() -> repository.getMeasureToShow(now, 2)).getId());
    }
}

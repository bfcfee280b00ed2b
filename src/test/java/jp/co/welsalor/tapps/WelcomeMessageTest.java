/*
 * Stores welcome measures through WelcomeRepository, then starts MainActivity and reads the
 * "welcome" MessageLinkBottomSheet the top page shows. One set of measures is walked through the
 * sheet's rules. Only a measure between its start and end comes up, the lowest priority number
 * first. The stored member number picks which link opens, and "do not show again" records the
 * measure so the next one follows. Repository calls run on a separate thread and get() waits for
 * them, so each step sees the stored state.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.await;
import static jp.co.welsalor.tapps.PageTestSupport.sealTlsc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Executors;

import app.dialog.MessageLinkBottomSheet;
import app.welcome.WelcomeRepository;
import storage.PreferenceStore;

/** Job 7: the top page shows the welcome measure of the moment in MessageLinkBottomSheet. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeMessageTest {

    private static void storeMeasures(Context context, JSONArray info) throws Exception {
        JSONObject updateInfo = new JSONObject().put("update_date", "2026-12-01 10:00").put("info", info);
        // get() blocks until the sync is done and rethrows its failure, so the measures exist
        // before any activity starts.
        Executors.newSingleThreadExecutor().submit(() -> new WelcomeRepository(context).syncMeasures(updateInfo)).get();
    }

    /**
     * Every measure is live from 2000 to 2999 and targets the top page's navi; a test overrides
     * start or end to move one out of range.
     */
    private static JSONObject measure(String id, String title, int priority) throws Exception {
        return new JSONObject().put("measures_id", id).put("type", "1").put("category", "0").put("title", title)
                .put("message", "Message of " + id).put("navi", STP010Fragment.WELCOME_NAVI).put("priority", priority)
                .put("start", "2000-01-01 00:00").put("end", "2999-12-31 23:59")
                .put("detail_url1", "http://127.0.0.1:18080/welcome/" + id)
                .put("detail_url2", "https://shop.other.example.com/" + id);
    }

    private static Dialog sheetOf(MainActivity main) {
        // The sheet may be added after setup returns, so the fragment tagged "welcome" is awaited
        // before its dialog is read.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("welcome") != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("welcome")).requireDialog();
    }

    @Test
    public void welcomeSheetLinksAndHistory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a measure comes up only between its start and end
        storeMeasures(context, new JSONArray().put(measure("M2", "Second", 2)).put(measure("M1", "First", 1))
                .put(measure("M0", "Ended", 0).put("end", "2001-01-01 00:00"))
                .put(measure("M9", "Later", 0).put("start", "2998-01-01 00:00")));
        // sealTlsc stores the member id in the form the app reads back from "TLSC"; member-0042
        // ends in an even number.
        PreferenceStore.getPreferences(context).edit().putString("TLSC", sealTlsc("member-0042")).commit();

        // the sheet wears its own theme, a bottom sheet dialog's
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        TypedValue sheetStyle = new TypedValue();
        // Resolving bottomSheetStyle through the dialog's own theme shows the sheet itself carries
        // the modal bottom sheet style.
        sheetOf(started.get()).getContext().getTheme().resolveAttribute(R.attr.bottomSheetStyle, sheetStyle, true);
        assertEquals(R.style.Widget_MaterialComponents_BottomSheet_Modal, sheetStyle.resourceId);

        // the phone turned: the screen comes back with its one sheet
        MainActivity main = started.recreate().get();
        Dialog sheet = sheetOf(main);
        // Waiting a second after the sheet is found gives any second sheet time to appear. A count
        // of one below then means recreation added none.
        long settled = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settled);
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MessageLinkBottomSheet).count());

        // an even member number: the first link, an allowed URL, opens in a half-modal page
        assertEquals("First", ((TextView) sheet.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Message of M1", ((TextView) sheet.findViewById(R.id.textContent)).getText().toString());
        // With member 0042 (even), the sheet shows M1: its priority 1 is ahead of M2's 2, M0 has
        // ended and M9 has not started. Its detail_url1 opens in HalfModalActivity, carried as the
        // URL field of SCREEN_CONTROL_JSON.
        sheet.findViewById(R.id.linkImage).performClick();
        Intent modal = shadowOf(main).getNextStartedActivity();
        assertEquals(HalfModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/welcome/M1",
                new JSONObject(modal.getStringExtra("SCREEN_CONTROL_JSON")).getString("URL"));

        // an odd member number: the second link, not the app's, opens outside
        PreferenceStore.getPreferences(context).edit().putString("TLSC", sealTlsc("member-0043")).commit();
        // A new activity reads the changed TLSC. member-0043 is odd, so detail_url2, on another
        // host, opens as an ACTION_VIEW intent.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog second = sheetOf(again);
        second.findViewById(R.id.linkImage).performClick();
        Intent outside = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.other.example.com/M1", outside.getDataString());

        // no member stored: no link opens, the sheet just closes
        PreferenceStore.getPreferences(context).edit().remove("TLSC").commit();
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        sheetOf(none).findViewById(R.id.linkImage).performClick();
        assertNull(shadowOf(none).getNextStartedActivity());

        // "do not show again" records the measure as shown: the next one comes up after it
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        // textAction is the do-not-show-again action. It records M1 as shown and closes the sheet,
        // and the next line waits for that before a new screen starts.
        sheetOf(third).findViewById(R.id.textAction).performClick();
        await(() -> third.getSupportFragmentManager().findFragmentByTag("welcome") == null);
        MainActivity fourth = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Second", ((TextView) sheetOf(fourth).findViewById(R.id.textTitle)).getText().toString());
        // Once M2 is also recorded, nothing is left for the navi: M0 has ended and M9 has not
        // started.
        assertNull(Executors.newSingleThreadExecutor().submit(() -> {
            WelcomeRepository repository = new WelcomeRepository(context);
            repository.recordShown("M2");
            return repository.getLatestMeasure(STP010Fragment.WELCOME_NAVI);
        }).get());
    }
}

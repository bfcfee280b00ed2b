/*
 * Runs TMoneyIdActivity against a WebApiServer and a CardBackendServer that are started fresh for
 * each test. Each test checks the request the screen sends (read from the BaseActivity log), the
 * dialog it shows, the page it opens, and how it finishes. setUp points the card SDK at the
 * backend through the trsdk.backend.url property and stores TLSC "tlsc-1", whose token answer each
 * test reaches. Each test then picks a branch with putCardMember or an error setter before calling
 * start. The screen works on background threads, so await keeps idling the main looper until a
 * value appears, for at most 20 seconds. tearDown clears the property, stops both servers and
 * drops the FirebaseApp instances so the next test starts clean.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvero.trsdk.CardInfo;
import com.dorvero.trsdk.CardManager;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IGetCardListCallback;
import com.dorvero.trsdk.IRegisterCallback;
import com.dorvero.trsdk.backend.CardBackendServer;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import storage.PreferenceStore;
import webapi.WebApiServer;

/**
 * The member ID link screen, started as Android starts it, against the app's web API stand-in and
 * the card backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TMoneyIdActivityTest {

    /**
     * The IDM that registerCard registers with the backend; the 3140 request must carry it back.
     */
    private static final String IDM = "0123456789ABCDEF";

    private Context context;
    private WebApiServer api;
    private CardBackendServer backend;
    /**
     * Holds the latest screen's controller so a test can recreate or destroy it; every start
     * replaces it.
     */
    private ActivityController<TMoneyIdActivity> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        api = WebApiServer.start();
        backend = CardBackendServer.start();
        // Set before any screen starts, so the card SDK reaches this per-test backend.
        System.setProperty("trsdk.backend.url", backend.url());
        // commit writes synchronously, so the screen reads TLSC on its first lookup.
        PreferenceStore.getPreferences(context).edit().putString("TLSC", "tlsc-1").commit();
        // Answers the token request for "tlsc-1" with "0" and token "token-1", the token the later
        // putCardMember calls are keyed on.
        api.putMember("tlsc-1", "0", "token-1", "");
    }

    @After
    public void tearDown() {
        System.clearProperty("trsdk.backend.url");
        backend.stop();
        api.stop();
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void linksTheMemberIdOfTheCardOnThisDevice() throws Exception {
        // The device card is registered first, so its cid can be given to the member and they
        // match.
        String cid = registerCard();
        api.putCardMember("token-1", "00", cid, "T-1", "YAMADA", "TARO", "taro@example.com");
        TMoneyIdActivity activity = start();
        // With the member's cid equal to the device card's, the screen sends the 3150 registration
        // with the member's fields and ST_RELEASE false, then waits for the answer.
        JSONObject request = awaitRequest();
        assertEquals(3150, request.getInt("TAG"));
        assertEquals(cid, request.getString("CID"));
        assertEquals("T-1", request.getString("TID"));
        assertEquals("YAMADA", request.getString("SEIEIJI"));
        assertEquals("TARO", request.getString("MEIEIJI"));
        assertEquals("taro@example.com", request.getString("MAIL_ADDRESS"));
        assertFalse(request.getBoolean("ST_RELEASE"));
        assertFalse(activity.isFinishing());
        // Recreated (its flow state is not kept), the screen ends with RESULT_OK.
        activity = controller.recreate().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The same card for a member whose ID is linked already ("12"): registered, then the error.
        api.putCardMember("token-1", "12", cid, "T-1", "YAMADA", "TARO", "taro@example.com");
        activity = start();
        assertEquals(context.getString(R.string.NE0032), awaitDialogMessage());
        // Closing the error dialog finishes with RESULT_OK and FINISH_ACTIVITY_TMONEY 5001, the
        // same end as most error dialogs below.
        closeDialogAndExpectFinish(activity, Activity.RESULT_OK, 5001);
    }

    @Test
    public void cardStatusDecisionTable() throws Exception {
        // No card on this device: "00" registers the member, "12" has nothing to link.
        api.putCardMember("token-1", "00", "", "T-1", "SATO", "HANAKO", "hanako@example.com");
        // No device card and "00": registration is sent without the release flag.
        assertRegistration(start(), false);
        api.putCardMember("token-1", "12", "", "T-1", "SATO", "HANAKO", "hanako@example.com");
        TMoneyIdActivity activity = start();
        assertEquals(context.getString(R.string.NE0031), awaitDialogMessage());
        closeDialogAndExpectFinish(activity, Activity.RESULT_OK, 5001);

        // From here the device has a card whose cid matches neither "" nor "9999".
        registerCard();
        // A card of another ID: "00" (member without an ID, or with another one) and "20" ask to
        // release it, and OK sends the registration with the release flag; "12" sends the IDM.
        for (String[] row : new String[][] {{"00", ""}, {"00", "9999"}, {"20", "9999"}}) {
            api.putCardMember("token-1", row[0], row[1], "T-1", "SATO", "HANAKO", "hanako@example.com");
            activity = start();
            assertEquals(context.getString(R.string.NE0033), awaitDialogMessage());
            // OK on the NE0033 dialog is what sends the registration; the dialog comes first,
            // before any request.
            positiveButton(ShadowDialog.getLatestDialog()).performClick();
            assertRegistration(activity, true);
        }
        api.putCardMember("token-1", "12", "9999", "T-1", "SATO", "HANAKO", "hanako@example.com");
        start();
        JSONObject request = awaitRequest();
        // With "12" and a differing cid, the request is 3140 with this device's IDM instead of a
        // registration.
        assertEquals(3140, request.getInt("TAG"));
        assertEquals(IDM, request.getString("IDM"));
    }

    @Test
    public void tokenAnswersOtherThanATokenEndTheScreen() throws Exception {
        api.setMaintenance("http://127.0.0.1/maintenance");
        TMoneyIdActivity activity = start();
        // A maintenance answer sends the 9012 request and opens STM030 with the URL; the progress
        // bar is hidden and the screen stays open.
        assertMaintenancePage(activity, "http://127.0.0.1/maintenance");
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        api.setMaintenance(null);

        // Each row gives the token answer's first value, its code, and the expected message; the
        // code appears with a leading ":" in the text.
        String[][] rows = {
                {"1", "22", context.getString(R.string.NE0019, ":22")},
                {"1", "21", context.getString(R.string.NE0015, ":21")},
                {"4", "31", context.getString(R.string.NE0004, context.getString(R.string.server_res_api_err, ":31"))}};
        for (String[] row : rows) {
            api.putMember("tlsc-1", row[0], "", row[1]);
            activity = start();
            assertEquals(row[2], awaitDialogMessage());
            closeDialogAndExpectFinish(activity, Activity.RESULT_OK, 5001);
        }
        // A web API error code is shown inside NE0004 as it is.
        api.setApiError("X100");
        activity = start();
        assertEquals(context.getString(R.string.NE0004, "X100"), awaitDialogMessage());
        closeDialogAndExpectFinish(activity, Activity.RESULT_OK, 5001);
    }

    @Test
    public void cardListAndCardSdkErrorsEndTheScreen() throws Exception {
        api.setCardListMaintenance("http://127.0.0.1/card-maintenance");
        assertMaintenancePage(start(), "http://127.0.0.1/card-maintenance");
        api.setCardListMaintenance(null);

        // The web API fails (-7), or knows no card data for the token (system error): the
        // caller gets no result.
        api.setCardListError("C500");
        TMoneyIdActivity activity = start();
        assertEquals("Exception Error, Error Code = C500", awaitDialogMessage());
        closeDialogAndExpectFinish(activity, Activity.RESULT_CANCELED, -1);
        api.setCardListError(null);
        activity = start();
        assertEquals("System Error", awaitDialogMessage());
        closeDialogAndExpectFinish(activity, Activity.RESULT_CANCELED, -1);

        // A status the screen does not go on with.
        api.putCardMember("token-1", "30", "", "T-1", "SATO", "HANAKO", "hanako@example.com");
        activity = start();
        assertEquals(context.getString(R.string.NE0004, context.getString(R.string.server_res_api_err, "D902:30")),
                awaitDialogMessage());
        closeDialogAndExpectFinish(activity, Activity.RESULT_OK, 5001);

        // The card backend can't be reached: the SDK's communication error.
        api.putCardMember("token-1", "00", "", "T-1", "SATO", "HANAKO", "hanako@example.com");
        // Stopping the backend before start makes the card SDK fail with its communication error.
        backend.stop();
        activity = start();
        assertEquals(context.getString(R.string.NE0004, ErrorData.COMMUNICATION_ERROR), awaitDialogMessage());
        closeDialogAndExpectFinish(activity, Activity.RESULT_OK, 5001);
    }

    @Test
    public void aCardListAnswerAfterARotationShowsNothingOnTheOldScreen() throws Exception {
        // "12" with no card on this device ends in an error dialog, but the screen is rotated
        // while the card SDK waits for the backend (held here).
        api.putCardMember("token-1", "12", "", "T-1", "SATO", "HANAKO", "hanako@example.com");
        // The old screen is recreated inside this block, so it is already gone before the card
        // SDK's answer can arrive.
        synchronized (backend) {
            start();
            // Waits until the SDK logs "CHECK_STATE start", so the call is in flight before
            // recreation; false maps to null because await waits only on non-null.
            await(() -> ShadowLog.getLogsForTag("CardSDK").stream().anyMatch(log -> log.msg.equals("CHECK_STATE start")) ? true : null);
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After release, waits up to 20 seconds for the answer to post work to the main looper,
        // then runs it.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // The recreated screen has finished, and the late answer showed no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    private TMoneyIdActivity start() {
        // The log is cleared so that awaitRequest and awaitDialogMessage see only this screen's
        // entries.
        ShadowLog.clear();
        controller = Robolectric.buildActivity(TMoneyIdActivity.class, new Intent(context, TMoneyIdActivity.class));
        return controller.setup().get();
    }

    /** Registers this device's card with the card backend (as the card's own app would) and returns its cid. */
    private String registerCard() throws Exception {
        // Built from the app's card_manager resources, so the card lands with the same issuer and
        // tenant the screen asks about.
        CardManager manager = new CardManager(context, context.getString(R.string.card_manager_issuer_code),
                context.getString(R.string.card_manager_pattern_number), context.getString(R.string.card_manager_tsp_id),
                context.getString(R.string.card_manager_wallet_id), context.getString(R.string.card_manager_tenant_id));
        CountDownLatch registered = new CountDownLatch(1);
        // onError does nothing, so a failed registration shows up as the 10-second latch timing
        // out.
        manager.register(IDM, "fcm", new IRegisterCallback() {
            @Override
            public void onSuccess(String msg) {
                registered.countDown();
            }

            @Override
            public void onError(ErrorData errorData) {
            }
        });
        assertTrue(registered.await(10, TimeUnit.SECONDS));
        AtomicReference<String> cid = new AtomicReference<>();
        CountDownLatch listed = new CountDownLatch(1);
        manager.getCardList(null, new IGetCardListCallback() {
            @Override
            public void onSuccess(String idm, String cardStatus, String registerType, List<CardInfo> cards) {
                // The card just registered is taken as the first entry of the list.
                cid.set(cards.get(0).getCid());
                listed.countDown();
            }

            @Override
            public void onError(ErrorData errorData) {
            }
        });
        assertTrue(listed.await(10, TimeUnit.SECONDS));
        return cid.get();
    }

    private void assertRegistration(TMoneyIdActivity activity, boolean release) throws Exception {
        JSONObject request = awaitRequest();
        assertEquals(3150, request.getInt("TAG"));
        assertEquals(release, request.getBoolean("ST_RELEASE"));
        // After sending the registration the screen stays open, waiting for the answer.
        assertFalse(activity.isFinishing());
    }

    /** The maintenance request (TAG 9012) opens the maintenance page (STM030) with its URL. */
    private void assertMaintenancePage(TMoneyIdActivity activity, String url) throws Exception {
        assertEquals(9012, awaitRequest().getInt("TAG"));
        // getNextStartedActivity removes the Intent it returns, so each started page is checked
        // only once.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(STM030Activity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("URL"));
        assertTrue(page.getBooleanExtra("MAINTENANCE", false));
        assertFalse(activity.isFinishing());
    }

    /** The request the screen sent (BaseActivity.sendRequest logs it). */
    private JSONObject awaitRequest() throws Exception {
        // Takes the earliest "request " log line since start, removes the 8-character prefix and
        // parses the rest; it is null until logged, so await keeps waiting.
        String request = await(() -> ShadowLog.getLogsForTag("BaseActivity").stream()
                .filter(log -> log.msg.startsWith("request ")).map(log -> log.msg.substring(8))
                .findFirst().orElse(null));
        return new JSONObject(request);
    }

    private String awaitDialogMessage() throws Exception {
        Dialog dialog = await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing counts; a dismissed one from an earlier step would
            // give a stale message.
            return latest != null && latest.isShowing() ? latest : null;
        });
        // No request may be logged by the time the dialog shows: each of these errors ends the
        // flow before any request is sent.
        assertNull(ShadowLog.getLogsForTag("BaseActivity").stream().filter(log -> log.msg.startsWith("request "))
                .findFirst().orElse(null));
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void closeDialogAndExpectFinish(TMoneyIdActivity activity, int resultCode, int finishCode) {
        positiveButton(ShadowDialog.getLatestDialog()).performClick();
        // Runs the work posted by the button click, which is where the screen finishes and sets
        // its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A missing result Intent and a missing extra both read as -1.
        assertEquals(finishCode, result == null ? -1 : result.getIntExtra("FINISH_ACTIVITY_TMONEY", -1));
        // The screen is destroyed and the shadow dialogs are reset, so the next start's latest
        // dialog is new.
        controller.destroy();
        ShadowDialog.reset();
    }

    private static View positiveButton(Dialog dialog) {
        // The cast expects an androidx AlertDialog; any other dialog type throws
        // ClassCastException here.
        return ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Runs the main looper until the background work (loaders, card SDK, FCM) gives a value. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Every wait is bounded at 20 seconds and then fails with AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling runs callbacks posted by background threads; the 10 ms sleep gives those
            // threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}

/*
 * Opens page fragments in MainActivity, HalfModalActivity and SlideActivity through sendMessage,
 * showPage or a SCREEN_CONTROL_JSON extra. Each fragment's buttons are then checked against its
 * WebView shadow. Page changes are committed on the main looper, so page idles it before reading
 * the container. Timeout dialogs are raised through the tapps bridge, finish codes return in
 * FINISH_ACTIVITY_CODE, and the terms agreement is kept in PreferenceStore.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.bridge;
import static jp.co.welsalor.tapps.PageTestSupport.pageWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storage.PreferenceStore;

/** Job 5: the menu, plain, web, simple and terms pages, and the timeout dialogs that reload. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Idling first commits any page transaction posted by sendMessage, showPage or a button tap.
     */
    private static Fragment page(BaseActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void menuPageInquiryFormAndBackStack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The JSON's TAG, here 3020, picks the menu page, and its URL is what the page loads.
        main.sendMessage("{\"TAG\":3020,\"URL\":\"http://127.0.0.1:18080/menu\"}");
        Fragment menu = page(main);
        assertTrue(menu instanceof MenuWebFragment);
        WebView webView = pageWebView(main, R.id.webview);
        menu.requireView().findViewById(R.id.button_reload_load).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // timeout: the dialog's reload loads the page again
        bridge(webView).openTimeoutError();
        // The timeout dialog's btn_ok leaves the menu URL as the last one loaded.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("http://127.0.0.1:18080/menu", shadowOf(webView).getLastLoadedUrl());

        // the inquiry form opens as a menu page with a close button, the bottom area hidden
        menu.requireView().findViewById(R.id.button_question_form).performClick();
        Fragment form = page(main);
        // The form's address comes from URL_MENU_QUESTION_FORM; closing the form brings back both
        // bottom_area and the menu fragment.
        assertEquals(main.getString(R.string.URL_MENU_QUESTION_FORM),
                shadowOf((WebView) pageWebView(main, R.id.webview)).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_area).getVisibility());
        form.requireView().findViewById(R.id.button_close_load).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_area).getVisibility());
        assertTrue(page(main) instanceof MenuWebFragment);

        // back walks the page's history first, then leaves for the top page
        shadowOf(pageWebView(main, R.id.webview)).setCanGoBack(true);
        // canGoBack is set by hand because the shadow keeps no real history; the second press,
        // with none left, swaps in STP010Fragment.
        main.onBackPressed();
        assertEquals(1, shadowOf(pageWebView(main, R.id.webview)).getGoBackInvocations());
        shadowOf(pageWebView(main, R.id.webview)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(page(main) instanceof STP010Fragment);
    }

    @Test
    public void plainPageReloadBackAndCloseWithUrlScheme() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // TAG 3030 opens the plain page; its reload button reloads the WebView and close returns
        // to STP010Fragment.
        main.sendMessage("{\"TAG\":3030,\"URL\":\"http://127.0.0.1:18080/info\"}");
        Fragment plain = page(main);
        plain.requireView().findViewById(R.id.button_reload_load).performClick();
        assertEquals(1, shadowOf(pageWebView(main, R.id.webview)).getReloadInvocations());
        plain.requireView().findViewById(R.id.button_close_load).performClick();
        assertTrue(page(main) instanceof STP010Fragment);

        // opened from a URL scheme, leaving the page ends the screen with 10002
        main.showPage(PlainWebFragment.newInstance("{\"URL\":\"http://127.0.0.1:18080/s\",\"URL_SCHEME_FLG\":true}"));
        // With URL_SCHEME_FLG true, the back button finishes MainActivity and puts 10002 in the
        // result Intent.
        page(main).requireView().findViewById(R.id.button_back).performClick();
        assertTrue(main.isFinishing());
        assertEquals(10002, shadowOf(main).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
    }

    @Test
    public void halfModalWebPageAndSlideSimplePage() {
        // The half modal takes its page from SCREEN_CONTROL_JSON, and its WebView has the id
        // web_view2.
        Intent modal = new Intent(RuntimeEnvironment.getApplication(), HalfModalActivity.class)
                .putExtra("SCREEN_CONTROL_JSON", "{\"URL\":\"http://127.0.0.1:18080/coupon\"}");
        HalfModalActivity half = Robolectric.buildActivity(HalfModalActivity.class, modal).setup().get();
        WebView webView = pageWebView(half, R.id.web_view2);
        assertEquals("http://127.0.0.1:18080/coupon", shadowOf(webView).getLastLoadedUrl());
        page(half).requireView().findViewById(R.id.btnReload).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        bridge(webView).openTimeoutError();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("http://127.0.0.1:18080/coupon", shadowOf(webView).getLastLoadedUrl());
        // a login ended in a screen it started ends it too, for the screen below
        half.onActivityResult(BaseActivity.REQUEST_PAGE_SCREEN, Activity.RESULT_OK,
                new Intent().putExtra("FINISH_ACTIVITY_CODE", 4010));
        // The code received, 4010, is passed on unchanged as the half modal's own result.
        assertEquals(4010, shadowOf(half).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
        // The timeout close button finishes the half modal once the looper has run.
        page(half).requireView().findViewById(R.id.button_close_timot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(half.isFinishing());

        Intent slide = new Intent(RuntimeEnvironment.getApplication(), SlideActivity.class)
                .putExtra("SCREEN_CONTROL_JSON", "{\"TAG\":3010,\"URL\":\"http://127.0.0.1:18080/guide\"}");
        // TAG 3010 in SlideActivity gives a SimpleWebFragment on web_view3. Back goes back in the
        // page and keeps the screen; close finishes it.
        SlideActivity simple = Robolectric.buildActivity(SlideActivity.class, slide).setup().get();
        assertTrue(page(simple) instanceof SimpleWebFragment);
        WebView simpleView = pageWebView(simple, R.id.web_view3);
        shadowOf(simpleView).setCanGoBack(true);
        page(simple).requireView().findViewById(R.id.button_back_fragment).performClick();
        assertEquals(1, shadowOf(simpleView).getGoBackInvocations());
        assertFalse(simple.isFinishing());
        page(simple).requireView().findViewById(R.id.button_close).performClick();
        assertTrue(simple.isFinishing());
    }

    @Test
    public void termsAgreeStoresTheFlagAndRejectFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showPage(TermsWebFragment.newInstance("{\"URL\":\"http://127.0.0.1:18080/terms\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = pageWebView(main, R.id.webview);
        assertEquals("http://127.0.0.1:18080/terms", shadowOf(webView).getLastLoadedUrl());

        // With no stored flag, openAgreement asks. Yes stores KIYAKU_FLG true and loads
        // URL_AGREE_BASE followed by URL_AGREE_PATH.
        bridge(webView).openAgreement();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceStore.getPreferences(main).getBoolean("KIYAKU_FLG", false));
        String agreeUrl = main.getString(R.string.URL_AGREE_BASE) + main.getString(R.string.URL_AGREE_PATH);
        assertEquals(agreeUrl, shadowOf(webView).getLastLoadedUrl());

        // agreed once: the page loads at once, without asking
        webView.loadUrl("http://127.0.0.1:18080/terms");
        // Keeping the latest dialog lets the test prove that the second openAgreement showed no
        // new one.
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        bridge(webView).openAgreement();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, ShadowDialog.getLatestDialog());
        assertEquals(agreeUrl, shadowOf(webView).getLastLoadedUrl());

        // Removing KIYAKU_FLG brings the question back; No finishes MainActivity with 10000 in the
        // result Intent.
        PreferenceStore.getPreferences(main).edit().remove("KIYAKU_FLG").commit();
        bridge(webView).openAgreement();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(10000, shadowOf(main).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
    }
}

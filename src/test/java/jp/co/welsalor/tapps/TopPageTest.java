/*
 * Starts MainActivity and checks its top page, STP010Fragment, and the header's buttons: the
 * unread-news badge, the drawer, reload, the external QR link and the news page. The unread count
 * is stored after setup, and the top page is rebuilt through onActivityResult with
 * FINISH_ACTIVITY_CODE 4010. That way the badge reads the count when the page is shown anew.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storage.PreferenceStore;

/** Job 1: the app starts on its top page with the header's buttons. */
@RunWith(RobolectricTestRunner.class)
public class TopPageTest {

    @Test
    public void topPageHeaderButtons() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceStore.getPreferences(main).edit().putInt("NEWS_UNREAD_COUNT", 3).commit();
        // The badge shows the unread news once the top page is shown anew (after a login, 4010).
        main.onActivityResult(BaseActivity.REQUEST_PAGE_SCREEN, 0, new Intent().putExtra("FINISH_ACTIVITY_CODE", 4010));
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(top instanceof STP010Fragment);
        View page = top.requireView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.news_alert_badge).getVisibility());
        WebView webView = page.findViewById(R.id.webview);
        assertEquals(main.getString(R.string.top_page_url), shadowOf(webView).getLastLoadedUrl());

        // menu opens the drawer
        DrawerLayout drawer = main.findViewById(R.id.dl_home_drawer);
        // A one-element array lets the anonymous listener record the last drawer state; -1 means
        // no change was seen.
        int[] drawerState = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        page.findViewById(R.id.btn_home_drawer_menu).performClick();
        // The click starts the drawer moving, so the last state reported is STATE_SETTLING.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);

        // update reloads the page
        page.findViewById(R.id.btn_home_drawer_update).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // my QR opens its URL outside
        page.findViewById(R.id.btn_home_drawer_my_qr).performClick();
        // The QR button hands an ACTION_VIEW intent to another app rather than loading the URL in
        // the page.
        Intent qr = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, qr.getAction());
        assertEquals(main.getString(R.string.menu_ip), qr.getDataString());

        // news: the count is reset and the news page (TAG 3100) opens in the menu page
        page.findViewById(R.id.btn_home_drawer_news).performClick();
        // The main looper runs first so the switch to the news page has happened before the
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceStore.getPreferences(main).getInt("NEWS_UNREAD_COUNT", -1));
        Fragment news = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(news instanceof MenuWebFragment);
        assertEquals(main.getString(R.string.menu_news_url),
                shadowOf((WebView) news.requireView().findViewById(R.id.webview)).getLastLoadedUrl());
        // The default true makes this fail unless MENU_FLG was stored as false.
        assertFalse(news.requireArguments().getBoolean("MENU_FLG", true));
    }
}

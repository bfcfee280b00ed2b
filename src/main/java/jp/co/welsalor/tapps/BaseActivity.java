package jp.co.welsalor.tapps;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every screen.
 */
public class BaseActivity extends AppCompatActivity {

    // ---- Web page layer (issue 5): the pages' TAG messages and the screens they open ----

    /** Request code of the screens that handleJsonMessage starts; they end with FINISH_ACTIVITY_CODE. */
    protected static final int REQUEST_PAGE_SCREEN = 5000;

    /**
     * Opens the screen that a page's TAG message names: the menu page (3020 menu links, 3100 news),
     * the maintenance page (9012), the token and flyer pages sliding up (2010, 2020, 3120, 3121), a
     * half-modal page for a link of the top screen (9999); any other URL opens in a page of this
     * screen.
     */
    public void handleJsonMessage(JSONObject json) {
        String data = json.toString();
        switch (json.optInt("TAG")) {
            case 3020:
            case 3100:
                showPage(MenuWebFragment.newInstance(data));
                return;
            case 9012:
                showPage(MaintenanceWebFragment.newInstance(data));
                return;
            case 2010:
            case 2020:
            case 3120:
            case 3121:
                openScreen(SlideActivity.class, data);
                return;
            case 9999:
                if (this instanceof MainActivity) {
                    openScreen(HalfModalActivity.class, data);
                    return;
                }
                break;
            default:
                break;
        }
        if (json.has("URL")) {
            showPage(PlainWebFragment.newInstance(data));
        }
    }

    protected void handleJsonMessage(String json) {
        try {
            handleJsonMessage(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Shows a page in this screen's container, over the one before (back returns to it). */
    protected void showPage(Fragment page) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, page)
                .addToBackStack(null)
                .commit();
    }

    protected void openScreen(Class<? extends Activity> screen, String json) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("SCREEN_CONTROL_JSON", json);
        startActivityForResult(intent, REQUEST_PAGE_SCREEN);
    }

    /** For a screen that shows only pages: it closes when its last page closes. */
    protected void finishWithLastPage() {
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        });
    }

    /** The back key goes to the page shown first (WebViewFragment.allowsBackNavigation). */
    protected boolean pageHandlesBack() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        return page instanceof WebViewFragment && ((WebViewFragment) page).allowsBackNavigation();
    }

    // ---- end of web page layer ----
}

/*
 * Gives every screen shared behaviour and routes the web pages' JSON requests to pages and
 * screens. A request comes in through sendRequest, onMessage, sendMessage or openFragment. Only
 * sendRequest opens STM030Activity for TAG 9012. Everything else ends in handleJsonMessage, which
 * either puts a page into R.id.container on the back stack or starts SlideActivity or
 * HalfModalActivity with the JSON as SCREEN_CONTROL_JSON. Those screens report back through
 * FINISH_ACTIVITY_CODE, which passOnFinishCode hands down the chain. checkStatus runs TokenLoader
 * and sets statusChecked, and the dialogs that showMessage opens are kept in a list that onDestroy
 * dismisses.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.welsalor.tapps.listener.BooleanCallback;
import jp.co.welsalor.tapps.listener.DialogClickListener;
import jp.co.welsalor.tapps.listener.JsonMessageListener;
import jp.co.welsalor.tapps.listener.PageLoadListener;
import jp.co.welsalor.tapps.loader.TokenLoader;

/**
 * The base of every screen.
 */
public class BaseActivity extends AppCompatActivity implements JsonMessageListener {

    // ---- The older generation's screens (STM0x0, STP010, ShowU, SOT0x0, TMoneyId, STM100/STM110):
    // ---- WebView set-up, progress bar, close animation, dialogs and messages, requests, status check.

    private static final int STATUS_LOADER_ID = 6001;

    /**
     * Optional: every use checks for null, so a screen that never calls setProgressBar simply gets
     * no spinner.
     */
    private ProgressBar progressBar;

    /**
     * False until a status check answers, then the outcome of the latest check, so a later failing
     * check sets it back to false.
     */
    private boolean statusChecked;

    /**
     * Grows with every registered dialog and is emptied only in onDestroy; dialogs already
     * dismissed stay listed until then.
     */
    private final List<Dialog> dialogs = new ArrayList<Dialog>();

    public void setupWebView(WebView webView) {
        // Same set-up without a listener, so only the progress bar reacts to page loads.
        setupWebView(webView, null);
    }

    /**
     * JavaScript and DOM storage on; the progress bar shows while a page loads, and the listener
     * hears of each page loaded.
     */
    public void setupWebView(WebView webView, final PageLoadListener listener) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // The field progressBar is read at each event and not at set-up, so a bar set after this
        // call is still shown and hidden.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
                if (listener != null) {
                    listener.onPageLoaded(view, url);
                }
            }
        });
    }

    /**
     * Static so that fragments (BaseWebFragment.releaseWebView) can share it; a null WebView is
     * ignored.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        webView.setWebChromeClient(null);
        // The view is taken out of its parent before destroy(), after loading has stopped and the
        // chrome client has been dropped.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Run right after finish(): the screen slides down over the one below.
     */
    public void applyCloseAnimation() {
        // The first resource is the enter animation of the screen coming back and the second the
        // exit animation of this one; it changes only the transition that finish() has just
        // queued.
        overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    /**
     * Dialogs registered here are dismissed when the screen is destroyed.
     */
    public void registerDialog(Dialog dialog) {
        // There is no duplicate check, so the same dialog can be listed twice; onDestroy dismisses
        // only the dialogs still showing.
        dialogs.add(dialog);
    }

    public void showMessage(String message) {
        showMessage(message, null);
    }

    /**
     * A message with an OK button; the button closes it and then tells the listener.
     */
    public void showMessage(String message, final DialogClickListener listener) {
        // Not cancelable, so the back key and taps outside leave the dialog open; only OK closes
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
        registerDialog(dialog);
        dialog.show();
        // show() must come first because the button exists only once the dialog is shown.
        // Replacing its click listener removes the automatic dismiss, so dismiss() is called by
        // hand.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v, dialog);
                }
            }
        });
    }

    /**
     * A request of the screen (JSON with a "TAG", e.g. the card link's 3150 / 3140 / 9012), written
     * to the log: the maintenance page (9012, {URL, MAINTENANCE}) is the older screens' STM030,
     * which reads just these extras; every other TAG goes to the app's TAG routing.
     */
    public void sendRequest(String json) {
        Log.i("BaseActivity", "request " + json);
        try {
            JSONObject request = new JSONObject(json);
            // optInt gives 0 when TAG is absent, so such a request skips this branch and goes on
            // to handleJsonMessage.
            if (request.optInt("TAG") == 9012) {
                Intent intent = new Intent(this, STM030Activity.class);
                // getString throws when URL is missing; the catch then drops the whole request
                // without routing it.
                intent.putExtra("URL", request.getString("URL"));
                intent.putExtra("MAINTENANCE", request.optBoolean("MAINTENANCE"));
                startActivity(intent);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // JSON that cannot be parsed ends here and never reaches handleJsonMessage.
            return;
        }
        // Every request other than 9012 is parsed a second time by handleJsonMessage(String).
        handleJsonMessage(json);
    }

    /**
     * The older web fragments (STM100, STM110) send their requests to the host here.
     */
    @Override
    public void onMessage(String json) {
        sendRequest(json);
    }

    public boolean isStatusChecked() {
        return statusChecked;
    }

    /**
     * Asks the app's web API for the service status (TokenLoader). A maintenance answer opens the
     * maintenance page (TAG 9012), an error shows its message; the callback hears whether the
     * service can be used, and from then on isStatusChecked() tells so. Returns false: the check
     * runs until the callback is told.
     */
    public boolean checkStatus(final boolean showProgress, final BooleanCallback callback) {
        // The bar is shown only when asked and only when one is set. onLoadFinished hides it only
        // if showProgress was true, so otherwise a bar already visible for a page load is left
        // alone.
        if (showProgress && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // restartLoader drops any status check still running under the same id, so only the latest
        // call's callback is told.
        LoaderManager.getInstance(this).restartLoader(STATUS_LOADER_ID, null, new LoaderManager.LoaderCallbacks<String>() {
            @Override
            public Loader<String> onCreateLoader(int id, Bundle args) {
                return new TokenLoader(BaseActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<String> loader, String data) {
                // The loader is removed as soon as its answer arrives, so it does not stay
                // registered under STATUS_LOADER_ID.
                LoaderManager.getInstance(BaseActivity.this).destroyLoader(STATUS_LOADER_ID);
                if (showProgress) {
                    hideProgress();
                }
                // statusChecked is set before the callback runs, so the callback can already read
                // isStatusChecked().
                statusChecked = isServiceAvailable(data);
                if (callback != null) {
                    callback.onResult(statusChecked);
                }
            }

            @Override
            public void onLoaderReset(Loader<String> loader) {
            }
        });
        return false;
    }

    /**
     * Reads the answer's "result". 0 without maintenanceFlg means the service is usable, and this
     * is the only path that returns true. 0 with the flag builds a 9012 request from
     * maintenanceUrl, so sendRequest opens STM030Activity. -7 shows NE0004 with the answer's
     * errorCode. Any other result, a missing key or bad JSON shows NE0004 with "System Error".
     * Example: {"result":0,"maintenanceFlg":true,"maintenanceUrl":"u"} opens the maintenance
     * screen for u with MAINTENANCE=true and returns false.
     */
    private boolean isServiceAvailable(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int result = json.getInt("result");
            if (result == 0) {
                // optBoolean gives false when maintenanceFlg is absent, so an answer without the
                // flag counts as usable.
                if (!json.optBoolean("maintenanceFlg")) {
                    return true;
                }
                JSONObject maintenance = new JSONObject();
                maintenance.put("TAG", 9012);
                // A missing maintenanceUrl throws here, which leads to the System Error message
                // instead of the maintenance screen.
                maintenance.put("URL", json.getString("maintenanceUrl"));
                maintenance.put("MAINTENANCE", true);
                sendRequest(maintenance.toString());
            } else if (result == -7) {
                showMessage(getString(R.string.NE0004, json.optString("errorCode")));
            } else {
                showMessage(getString(R.string.NE0004, "System Error"));
            }
        } catch (JSONException e) {
            showMessage(getString(R.string.NE0004, "System Error"));
        }
        return false;
    }

    /**
     * Filled by the settings screen (SOT010), which starts the clipboard search service here.
     */
    protected void initClipService() {
    }

    /**
     * Screens set up before calling this (SOT010 calls it last) and take part in initClipService.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the framework's onCreate and before any line a subclass puts after its own
        // super.onCreate call, such as setContentView.
        initClipService();
    }

    @Override
    protected void onDestroy() {
        // Only dialogs still showing are dismissed; clearing the list afterwards drops every
        // dialog of the destroyed screen.
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        super.onDestroy();
    }

    // ---- end of the older generation's screens' part

    // ---- Web page layer: the pages' TAG messages and the screens they open ----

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
        // optInt gives 0 for a missing TAG, which goes to the default case and then to the URL
        // check below; data is the JSON re-serialised and handed to the page or screen.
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
                // Only the top screen opens the half-modal page. Elsewhere 9999 falls through, so
                // {"TAG":9999,"URL":u} in SlideActivity shows u in a PlainWebFragment.
                if (this instanceof MainActivity) {
                    openScreen(HalfModalActivity.class, data);
                    return;
                }
                break;
            default:
                break;
        }
        // An unknown TAG without a URL is ignored.
        if (json.has("URL")) {
            showPage(PlainWebFragment.newInstance(data));
        }
    }

    /** listener.BridgeCallback and web.BridgeCallback of the screens that host pages: a page's TAG message. */
    public void sendMessage(String json) {
        // Both entry points share one route; a string that is not JSON is only logged by
        // handleJsonMessage(String).
        handleJsonMessage(json);
    }

    public void openFragment(String json) {
        handleJsonMessage(json);
    }

    /** web.BridgeCallback: the menu page has closed. */
    public void onFragmentClosed() {
    }

    protected void handleJsonMessage(String json) {
        try {
            handleJsonMessage(new JSONObject(json));
        } catch (JSONException e) {
            // Only the stack trace is printed; the message itself is dropped.
            e.printStackTrace();
        }
    }

    /** Shows a page in this screen's container, over the one before (back returns to it). */
    protected void showPage(Fragment page) {
        // replace with addToBackStack makes each page one back-stack entry, so Back pops to the
        // previous page and finishWithLastPage can count pages. R.id.container must exist in the
        // subclass's layout.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, page)
                .addToBackStack(null)
                .commit();
    }

    protected void openScreen(Class<? extends Activity> screen, String json) {
        Intent intent = new Intent(this, screen);
        // SlideActivity and HalfModalActivity read this extra in onCreate; starting for a result
        // lets FINISH_ACTIVITY_CODE come back to onActivityResult.
        intent.putExtra("SCREEN_CONTROL_JSON", json);
        startActivityForResult(intent, REQUEST_PAGE_SCREEN);
    }

    /** For a screen that shows only pages: it closes when its last page closes. */
    protected void finishWithLastPage() {
        // The listener runs on every back-stack change: showing the first page raises the count to
        // 1, and popping that page back to 0 finishes the screen.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        });
    }

    /**
     * For a screen over another one: the end of a login (4010), a logout (3010) or an error the user
     * closed (10000) in a screen it started ends it too, handing the code to the screen below.
     */
    protected void passOnFinishCode(Intent data) {
        // A missing intent or extra gives 0 and leaves the screen open. The same intent is passed
        // down, so the screen below reads the same code. Example: if a SlideActivity started from
        // another SlideActivity ends with 4010, the lower one finishes with that data, and
        // MainActivity then shows its top page again.
        int code = data == null ? 0 : data.getIntExtra("FINISH_ACTIVITY_CODE", 0);
        if (code == 4010 || code == 3010 || code == 10000) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** The back key goes to the page shown first (WebViewFragment.allowsBackNavigation). */
    protected boolean pageHandlesBack() {
        // Looks only at the fragment in R.id.container. It is true when that fragment is a
        // WebViewFragment whose allowsBackNavigation() returns true, and callers then skip the
        // default back handling.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.container);
        return page instanceof WebViewFragment && ((WebViewFragment) page).allowsBackNavigation();
    }

    // ---- end of web page layer ----
}

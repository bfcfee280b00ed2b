package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.welsalor.tapps.listener.DialogClickListener;
import jp.co.welsalor.tapps.listener.PageLoadListener;

/**
 * The base of every screen.
 */
public class BaseActivity extends AppCompatActivity {

    // ---- The older generation's screens (STM0x0, STP010, ShowU, SOT0x0, TMoneyId): WebView set-up,
    // ---- progress bar, close animation, dialogs and messages.

    private ProgressBar progressBar;

    private final List<Dialog> dialogs = new ArrayList<Dialog>();

    public void setupWebView(WebView webView) {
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

    public void setupWebViewWithListener(WebView webView, PageLoadListener listener) {
        setupWebView(webView, listener);
    }

    public void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.stopLoading();
        webView.setWebChromeClient(null);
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
        overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    public void afterFinish() {
        applyCloseAnimation();
    }

    /**
     * Dialogs registered here are dismissed when the screen is destroyed.
     */
    public void registerDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    public void showMessage(String message) {
        showMessage(message, null);
    }

    /**
     * A message with an OK button; the button closes it and then tells the listener.
     */
    public void showMessage(String message, final DialogClickListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
        registerDialog(dialog);
        dialog.show();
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
     * Filled by the settings screen (SOT010), which starts the clipboard search service here.
     */
    protected void initClipService2() {
    }

    @Override
    protected void onDestroy() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        super.onDestroy();
    }

    // ---- end of the older generation's screens' part
}

/*
 * Gives web-page fragments a WebView set-up that reports titles, page starts and page ends to a
 * WebViewListener, and a teardown to run with the fragment's view.
 */
package jp.co.welsalor.tapps;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import webview.WebViewListener;

/**
 * The base of the fragments that show a web page: sets up their WebView, reporting page loads and
 * titles to a listener, and destroys it with the fragment's view.
 */
public class BaseFragment extends Fragment {

    /**
     * listener is used without a null check, so it must not be null. It hears onTitleChanged for
     * each title received, showProgress at every page start and hideProgress at every page end,
     * together with the view and the URL.
     */
    public void setupWebView(WebView webView, final WebViewListener listener) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                listener.onTitleChanged(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                listener.showProgress(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                listener.hideProgress(view, url);
            }
        });
    }

    /**
     * Same order as BaseActivity.destroyWebView: stop loading, drop the chrome client, detach the
     * view from its parent, then destroy it. A null WebView is ignored.
     */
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
}

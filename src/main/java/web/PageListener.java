/*
 * Renames two events of app.listener.PageListener: by default, onWebEvent forwards the message
 * JSON to loadUrl, and onPageStarted forwards to showProgress with the same arguments.
 */
package web;

import android.webkit.WebView;

/**
 * The page events of PageWebViewClient as the maintenance, menu, plain and terms pages take them:
 * a TAG message arrives at loadUrl, a load start at showProgress.
 */
public interface PageListener extends app.listener.PageListener {

    void loadUrl(String json);

    void showProgress(WebView view, String url);

    @Override
    default void onWebEvent(String json) {
        loadUrl(json);
    }

    @Override
    default void onPageStarted(WebView view, String url) {
        showProgress(view, url);
    }
}

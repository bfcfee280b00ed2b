/*
 * Callbacks from a WebView to the fragment that shows it; showProgress and hideProgress receive
 * the view and the URL being loaded.
 */
package webview;

import android.webkit.WebView;

/** What a fragment hears of its WebView: the page title, and when a page starts and ends loading. */
public interface WebViewListener {
    void onTitleChanged(String title);

    void showProgress(WebView webView, String url);

    void hideProgress(WebView webView, String url);
}

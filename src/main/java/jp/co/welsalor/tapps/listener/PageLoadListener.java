/*
 * BaseActivity.setupWebView calls it from onPageFinished, right after the progress bar is hidden.
 */
package jp.co.welsalor.tapps.listener;

import android.webkit.WebView;

/**
 * Told by the screen's WebView when a page has finished loading.
 */
public interface PageLoadListener {

    void onPageLoaded(WebView webView, String url);
}

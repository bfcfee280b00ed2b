/*
 * BaseWebFragment.setupWebView calls it for page start and end, for a timed-out page load, and
 * with the description of any other failed page load.
 */
package jp.co.welsalor.tapps.listener;

import android.webkit.WebView;

/**
 * What a web fragment's WebView tells the fragment.
 */
public interface WebFragmentCallbacks {

    void onPageStarted(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void showMessage(String msg);

    void onTimeoutError();
}

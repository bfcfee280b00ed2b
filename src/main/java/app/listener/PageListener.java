/*
 * Pure callback contract with no state: one method takes a JSON string, the other two take the
 * WebView and URL of a load.
 */
package app.listener;

import android.webkit.WebView;

/**
 * What PageWebViewClient reports to the page: a link turned into a TAG message, and the start and
 * end of each page load.
 */
public interface PageListener {

    void onWebEvent(String json);

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url);
}

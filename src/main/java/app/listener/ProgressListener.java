/*
 * Single callback, handed the WebView whose loading has completed.
 */
package app.listener;

import android.webkit.WebView;

/**
 * What WebChromeHandler reports to the page: the page has loaded (progress 100).
 */
public interface ProgressListener {

    void onPageLoaded(WebView view);
}

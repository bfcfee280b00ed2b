/*
 * Loads the mobile T card URL from the app's string resources into the given WebView, with the
 * headers AppSettings builds for that URL.
 */
package jp.co.welsalor.tapps.util;

import android.app.Activity;
import android.webkit.WebView;

import jp.co.welsalor.Tsite.R;

/**
 * Opens the mobile T card page afresh, with the request headers of its URL.
 */
public class TCardHelper {

    public void open(Activity activity, WebView webView) {
        String url = activity.getString(R.string.mbTcardBcdUrl);
        webView.loadUrl(url, AppSettings.getRequestHeaders(activity, url));
    }
}

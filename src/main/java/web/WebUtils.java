/*
 * Forwards to AppSettings, so the headers for a page URL are built in one place and can be reached
 * from this package.
 */
package web;

import android.content.Context;

import java.util.Map;

import jp.co.welsalor.tapps.util.AppSettings;

/** The request headers of the app's web pages, as AppSettings builds them. */
public final class WebUtils {
    private WebUtils() {
    }

    public static Map<String, String> getRequestHeaders(Context context, String url) {
        // The result is whatever map AppSettings returns for this context and URL.
        return AppSettings.getRequestHeaders(context, url);
    }
}

/*
 * Gives the web fragments their page-load headers by delegating to AppSettings.getRequestHeaders,
 * so both paths always send the same headers.
 */
package jp.co.welsalor.tapps.web;

import android.content.Context;

import java.util.Map;

import jp.co.welsalor.tapps.util.AppSettings;

/**
 * Request headers for the web fragments' page loads: the same as AppSettings builds.
 */
public class WebHeaders {

    public static Map<String, String> buildHeaders(Context context, String url) {
        return AppSettings.getRequestHeaders(context, url);
    }
}

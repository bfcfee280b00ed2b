/*
 * A base WebChromeClient that grants geolocation and web permission requests only to origins that
 * TlscUtil.isAllowedUrl accepts. It also tells a ProgressListener when page progress reaches 100.
 * The application context comes from GAManager on each permission check.
 */
package app.webview;

import android.content.Context;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import jp.co.welsalor.tapps.common.GAManager;

import app.listener.ProgressListener;

import app.util.TlscUtil;

public abstract class WebChromeHandler extends WebChromeClient {
    private ProgressListener progressListener;

    public WebChromeHandler(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // 許可URLの場合、アラートを出さずに、即許可
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // Grants or denies based on the allow list. Passing false for retain means the decision is
        // not remembered, so each request is checked again.
        callback.invoke(origin, isAllowedOrigin(origin), false);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // 許可URLの場合、アラートを出さずに、即許可
        if (request.getOrigin() != null && isAllowedOrigin(request.getOrigin().toString())) {
            // Grants every resource the page asked for in one call.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    private boolean isAllowedOrigin(String origin) {
        // A null origin is always refused, which covers both the geolocation and the permission
        // paths.
        if (origin == null) {
            return false;
        }
        Context appContext = GAManager.getInstance().getApplicationContext();
        return TlscUtil.isAllowedUrl(origin, appContext);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Fires only at exactly 100, and only when a listener was passed to the constructor.
        if(newProgress == 100) {
            if(progressListener != null) {
                progressListener.onPageLoaded(view);
            }
        }
    }
}

/*
 * Serves as the retry button of MaintenanceWebFragment's timeout dialog. It fetches the WebView
 * through the static getWebView and reloads its current URL when getUrl is not null. The dialog is
 * dismissed in either case.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.view.View;

import web.DialogButtonListener;

class RetryDialogHandler implements DialogButtonListener {

    final MaintenanceWebFragment fragment;

    RetryDialogHandler(MaintenanceWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogAction(View dialogView, Dialog dialog) {
        if (MaintenanceWebFragment.getWebView(this.fragment).getUrl() != null) {
            // 現在のURLを読み込み直す。
            MaintenanceWebFragment.getWebView(this.fragment).loadUrl(MaintenanceWebFragment.getWebView(this.fragment).getUrl());
        }
        dialog.dismiss();
    }
}

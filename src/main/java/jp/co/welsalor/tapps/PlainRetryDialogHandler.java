/*
 * Handles the button of PlainWebFragment's timeout dialog: it reloads the WebView's current URL
 * through the static getWebView accessor, then always dismisses the dialog. When getUrl returns
 * null, only the dismissal happens.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.view.View;

import web.DialogButtonListener;

class PlainRetryDialogHandler implements DialogButtonListener {

    final PlainWebFragment fragment;

    PlainRetryDialogHandler(PlainWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogAction(View dialogView, Dialog dialog) {
        if (PlainWebFragment.getWebView(this.fragment).getUrl() != null) {
            // 現在のURLを読み込み直す。
            PlainWebFragment.getWebView(this.fragment).loadUrl(PlainWebFragment.getWebView(this.fragment).getUrl());
        }
        dialog.dismiss();
    }
}

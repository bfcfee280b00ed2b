/*
 * Handles the button of MenuWebFragment's timeout dialog by reloading that fragment's current URL,
 * reached through getWebView, and then dismissing the dialog. A null getUrl means there is no page
 * to reload, so the dialog simply closes.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.view.View;

import web.DialogButtonListener;

class ReloadDialogHandler implements DialogButtonListener {

    final MenuWebFragment fragment;

    ReloadDialogHandler(MenuWebFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDialogAction(View dialogView, Dialog dialog) {
        if (MenuWebFragment.getWebView(this.fragment).getUrl() != null) {
            // 現在のURLを読み込み直す。
            MenuWebFragment.getWebView(this.fragment).loadUrl(MenuWebFragment.getWebView(this.fragment).getUrl());
        }
        dialog.dismiss();
    }
}

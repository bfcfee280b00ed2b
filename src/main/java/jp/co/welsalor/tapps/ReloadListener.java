/*
 * Dialog button handler for UrlLoaderFragment's timeout dialog: it reloads the fragment's current
 * page through the static getWebView accessor, then dismisses the dialog.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.view.View;

import listener.DialogButtonListener;

class ReloadListener implements DialogButtonListener {
    final UrlLoaderFragment fragment;

    ReloadListener(UrlLoaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReloadConfirmed(final View view, final Dialog dialog) {
        // getUrl is null before any page has loaded, so the reload is skipped then, but the dialog
        // is still closed.
        if (UrlLoaderFragment.getWebView(fragment).getUrl() != null) {
            UrlLoaderFragment.getWebView(fragment).loadUrl(UrlLoaderFragment.getWebView(fragment).getUrl());
        }
        dialog.dismiss();
    }
}

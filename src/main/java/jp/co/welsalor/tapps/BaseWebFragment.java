/*
 * Gives the older web fragments a WebView wired to WebFragmentCallbacks, message dialogs with an
 * OK button, and an inline error page. setupWebView turns WebView events into calls on the
 * callbacks, and the fragment answers them, for instance with showDialog or showErrorPage.
 * releaseWebView tears the view down through BaseActivity.destroyWebView.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jp.co.welsalor.tapps.listener.DialogClickListener;
import jp.co.welsalor.tapps.listener.DialogDismissListener;
import jp.co.welsalor.tapps.listener.WebFragmentCallbacks;

/**
 * The base of the older generation's web fragments (STM100, STM110): WebView set-up that reports
 * to the fragment, message dialogs and the error page.
 */
public class BaseWebFragment extends Fragment {

    /**
     * JavaScript and DOM storage on; page start and end go to the callbacks, a main-frame load
     * that times out to onTimeoutError and any other failed main-frame load to showMessage.
     */
    protected void setupWebView(WebView webView, final WebFragmentCallbacks callbacks) {
        // callbacks must not be null, since every event reaches it unchecked.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                callbacks.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                callbacks.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, scripts and other sub-resources are ignored; only a failed
                // page load reaches the fragment.
                if (!request.isForMainFrame()) {
                    return;
                }
                // ERROR_TIMEOUT is WebViewClient's constant, reachable here because this is an
                // anonymous WebViewClient. getDescription() returns a CharSequence, hence
                // String.valueOf.
                if (error.getErrorCode() == ERROR_TIMEOUT) {
                    callbacks.onTimeoutError();
                } else {
                    callbacks.showMessage(String.valueOf(error.getDescription()));
                }
            }
        });
    }

    protected void releaseWebView(WebView webView) {
        BaseActivity.destroyWebView(webView);
    }

    /**
     * A message with an OK button; the button closes it and then tells the listener.
     */
    protected void showDialog(String message, final DialogClickListener listener) {
        // The dialog is dismissed before the listener runs, so the listener sees it closed;
        // listener must not be null.
        final AlertDialog dialog = showOkDialog(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(v, dialog);
            }
        });
    }

    /**
     * A message with an OK button; the listener closes it.
     */
    protected void showDialog(String message, final DialogDismissListener listener) {
        // Replacing the button's listener removes the automatic dismiss, and the dialog is not
        // cancelable, so it stays open until the listener dismisses it.
        final AlertDialog dialog = showOkDialog(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v, dialog);
            }
        });
    }

    /**
     * The dialog is shown before it is returned because getButton gives null until then;
     * requireActivity throws if the fragment is not attached.
     */
    private AlertDialog showOkDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the message as the WebView's page.
     */
    protected void showErrorPage(String message, WebView webView) {
        // htmlEncode escapes characters such as <, > and &, so the message shows as text and not
        // as markup.
        String html = "<html><body><p>" + TextUtils.htmlEncode(message) + "</p></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Steps back in the page history if it can; the host asks this on Back.
     */
    public boolean goBackIfPossible() {
        // Always false in this class, so the host handles Back unless a subclass overrides this.
        return false;
    }
}

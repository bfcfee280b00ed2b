/*
 * Shows one web page full screen, hiding the host activity's footer while it is up. newInstance
 * turns a JSON string into arguments, onViewCreated reads them back and loads the URL, and
 * onDestroyView releases the WebView. As a PageListener the fragment toggles its progress bar in
 * showProgress and onPageFinished. openTimeoutError opens a dialog whose RetryDialogHandler
 * reloads the page through the static getWebView. The message view stays visible only for pages
 * under the terms-of-service URL.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import web.PageListener;

public class MaintenanceWebFragment extends WebViewFragment implements PageListener {

    private WebView webView;
    private TextView messageView;
    private boolean maintenance;
    private ProgressBar progressBar;

    static WebView getWebView(MaintenanceWebFragment fragment) {
        return fragment.webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.progressBar = view.findViewById(R.id.progressBar_my_page);

        // findViewById on the activity returns null when the host layout has no footer, hence the
        // check.
        View footer = getActivity().findViewById(R.id.footer);
        if(footer != null) {
            footer.setVisibility(View.GONE);
        }

        this.webView = view.findViewById(R.id.webview);
        setupWebView(webView, this);

        // getString with a default also gives "" when URL is absent, so url is never null for
        // startsWith below.
        String url = "";
        Bundle args = this.getArguments();
        if (args != null) {
            url = args.getString("URL", "");
            maintenance = args.getBoolean("MAINTENANCE", false);
        }

        this.webView.loadUrl(url);

        this.messageView = view.findViewById(R.id.maintenance_message);

        // INVISIBLE rather than GONE, so the hidden message still keeps its layout space.
        if (!url.startsWith(getString(R.string.URL_TOS))) {
            this.messageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean allowsBackNavigation() {
        // Returns true only after finishing a SplashActivity host; on any other activity it
        // returns false without acting.
        if (getActivity() instanceof SplashActivity) {
            // SplashActivity上ではバックボタンでActivityを終了する。
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // The WebView is released with the view; onViewCreated sets up a fresh one each time.
        destroyWebView(this.webView);

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maintenance, container, false);
    }

    @Override
    public void loadUrl(String url) {
        handleWebMessage(url, this.webView);
    }


    /**
     * Keys are copied only when present, so missing ones fall back to the defaults in
     * onViewCreated. A JSONException skips setArguments, so the fragment loads "" even though URL
     * was read. For example, {"URL":"a","MAINTENANCE":"yes"} fails because getBoolean rejects
     * "yes".
     */
    static MaintenanceWebFragment newInstance(String params) {
        MaintenanceWebFragment fragment = new MaintenanceWebFragment();

        try {
            Bundle args = new Bundle();

            JSONObject paramsObj = new JSONObject(params);
            if (paramsObj.has("URL")) {
                args.putString("URL", paramsObj.getString("URL"));
            }

            if (paramsObj.has("MAINTENANCE")) {
                args.putBoolean("MAINTENANCE", paramsObj.getBoolean("MAINTENANCE"));
            }

            fragment.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 9010 shows the update-failed dialog whatever resultCode is, and that result
        // never reaches super.
        if (requestCode == 9010) {

            showUpdateDialog(getString(R.string.msg_update_failed));
            return;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showTimeoutDialog(final String timeoutMsg) {
        showTwoButtonDialog(timeoutMsg, new RetryDialogHandler(this));
    }

    @Override
    public void openTimeoutError() {
        // runOnUiThread shows the dialog on the main thread, whichever thread reports the timeout;
        // requireActivity throws if the fragment is detached by then.
        final String msg = getString(R.string.msg_app_timeout, getString(R.string.msg_timeout_period));
        requireActivity().runOnUiThread(() -> showTimeoutDialog(msg));
    }

    @Override
    public void showProgress(WebView view, String url) {
        // Sets VISIBLE only when the bar is not already visible, so repeated calls during one load
        // change nothing.
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.progressBar.setVisibility(View.GONE);
    }
}

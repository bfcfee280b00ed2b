/*
 * Shows a web page with reload, back and close buttons and no flag-driven layout changes.
 * newInstance copies URL and URL_SCHEME_FLG from a JSON string into arguments. With URL_SCHEME_FLG
 * set, close, and back once the WebView history is used up, finish the activity with code 10002;
 * otherwise they pop the back stack. As a PageListener the fragment toggles its progress bar. On a
 * timeout it shows a dialog whose PlainRetryDialogHandler reloads the page through getWebView. The
 * WebView is released in onDestroy rather than onDestroyView.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

import web.PageListener;

public class PlainWebFragment extends WebViewFragment implements PageListener {

    private WebView webView;
    private ProgressBar progressBar;

    static WebView getWebView(PlainWebFragment fragment) {
        return fragment.webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.progressBar = view.findViewById(R.id.progressBar_my_page);

        this.webView = view.findViewById(R.id.webview);
        setupWebView(webView, this);

        final ImageButton reloadButton = view.findViewById(R.id.button_reload_load);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No null check is needed here, because webView is assigned before this listener
                // is registered.
                webView.reload();
            }
        });

        final ImageButton backButton = view.findViewById(R.id.button_back);
        // Back walks WebView history first and leaves the screen only from the first page.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // URL_SCHEME_FLGが立っている場合はActivityを終了する。
                    if (getArguments() != null) {
                        if (getArguments().getBoolean("URL_SCHEME_FLG", false)) {
                            Intent finishIntent = new Intent();
                            finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                            getActivity().setResult(Activity.RESULT_OK, finishIntent);
                            getActivity().finish();
                        } else {
                            getParentFragmentManager().popBackStack();
                        }
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                }
            }
        });

        final ImageButton closeButton = view.findViewById(R.id.button_close_load);
        // Close ignores WebView history and leaves at once, the same way back does from the first
        // page.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // URL_SCHEME_FLGが立っている場合はActivityを終了する。
                if (getArguments() != null) {
                    if (getArguments().getBoolean("URL_SCHEME_FLG", false)) {
                        Intent finishIntent = new Intent();
                        finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                        getActivity().setResult(Activity.RESULT_OK, finishIntent);
                        getActivity().finish();
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        // getString without a default returns null when URL is missing, and then nothing loads.
        // For example, newInstance("{}") sets empty arguments, so no page is requested. Without
        // any arguments url stays "" and that is loaded.
        String url = "";
        if (this.getArguments() != null) {
            url = this.getArguments().getString("URL");
        }
        if(url != null) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        // Takes the same steps as the back button and always returns true; no callback is told
        // that the screen closed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // URL_SCHEME_FLGが立っている場合はActivityを終了する。
            if (getArguments() != null) {
                if (getArguments().getBoolean("URL_SCHEME_FLG", false)) {
                    Intent finishIntent = new Intent();
                    finishIntent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                    getActivity().setResult(Activity.RESULT_OK, finishIntent);
                    getActivity().finish();
                } else {
                    getParentFragmentManager().popBackStack();
                }
            } else {
                getParentFragmentManager().popBackStack();
            }

        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Runs only when the fragment itself is destroyed. If the view was rebuilt before that,
        // onViewCreated has replaced the field, and only the latest WebView is released here.
        destroyWebView(this.webView);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load_plain, container, false);
    }

    @Override
    public void loadUrl(String url) {
        handleWebMessage(url, this.webView);
    }


    /**
     * Each key is copied only when present. A JSONException, such as a non-boolean URL_SCHEME_FLG,
     * skips setArguments and leaves getArguments null, so url stays "" in onViewCreated.
     */
    static PlainWebFragment newInstance(String params) {
        PlainWebFragment fragment = new PlainWebFragment();

        try {
            Bundle args = new Bundle();

            JSONObject paramsObj = new JSONObject(params);
            if (paramsObj.has("URL")) {
                args.putString("URL", paramsObj.getString("URL"));
            }

            if (paramsObj.has("URL_SCHEME_FLG")) {
                args.putBoolean("URL_SCHEME_FLG", paramsObj.getBoolean("URL_SCHEME_FLG"));
            }

            fragment.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    private void showTimeoutDialog(final String timeoutMsg) {
        showTwoButtonDialog(timeoutMsg, new PlainRetryDialogHandler(this));
    }

    @Override
    public void openTimeoutError() {
        final String msg = getString(R.string.msg_app_timeout, getString(R.string.msg_timeout_period));
        // runOnUiThread shows the dialog on the main thread whichever thread reports the timeout.
        requireActivity().runOnUiThread(() -> showTimeoutDialog(msg));
    }

    @Override
    public void showProgress(WebView view, String url) {
        // Sets VISIBLE only when needed, so repeated calls during one load change nothing.
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.progressBar.setVisibility(View.GONE);
    }

}

/*
 * Displays a web page taken from its arguments, with reload, back and close buttons and a progress
 * bar. newInstance copies URL and URL_SCHEME_FLG from a JSON string into the arguments, and
 * onViewCreated binds the views, registers this fragment as the page listener and loads the URL.
 * The back button and allowsBackNavigation walk WebView history before leaving, while close leaves
 * at once. A page timeout opens a dialog whose confirm button reloads the page through
 * ReloadDialogListener, which uses the static getWebView accessor.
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

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import listener.PageListener;

/**
 * Web page screen whose exit depends on the URL_SCHEME_FLG argument. When it is true, leaving
 * finishes the hosting activity with a result. Otherwise the fragment manager pops its back stack.
 */
public class WebPageFragment extends WebViewFragment implements PageListener {

    /**
     * 画面中心に表示されるプログレスバー
     */
    private ProgressBar progressBar;
    /** Web view */
    private WebView webView;

    /**
     * コンストラクタ
     */
    public WebPageFragment() {
    }

    /**
     * Used by ReloadDialogListener and the reload button. It returns the field as it is, null
     * before onViewCreated.
     */
    static WebView getWebView(WebPageFragment fragment) {
        return fragment.webView;
    }

    /**
     * Each key is copied only if present. On malformed JSON no arguments are set, so both exits
     * fall back to popBackStack and onViewCreated loads the empty string.
     */
    static WebPageFragment newInstance(String jsonString) {
        WebPageFragment fragment = new WebPageFragment();
        try {
            final Bundle args = new Bundle();
            JSONObject messageJson = new JSONObject(jsonString);
            if (messageJson.has("URL") == true) {
                args.putString("URL", messageJson.getString("URL"));
            }
            if (messageJson.has("URL_SCHEME_FLG") == true) {
                args.putBoolean("URL_SCHEME_FLG", messageJson.getBoolean("URL_SCHEME_FLG"));
            }
            fragment.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    /**
     * 「戻る」ボタンのイベントを処理する
     */
    @Override
    public boolean allowsBackNavigation() {
        if (webView.canGoBack() == true) {
            webView.goBack();
        } else if (getArguments() != null) {
            // With URL_SCHEME_FLG true, the activity finishes with RESULT_OK and a result intent
            // whose FINISH_ACTIVITY_CODE extra is 10002.
            if (getArguments().getBoolean("URL_SCHEME_FLG", false) == true) {
                Intent intent = new Intent();
                intent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                getParentFragmentManager().popBackStack();
            }
        } else {
            // No arguments at all is treated like URL_SCHEME_FLG false: the fragment back stack is
            // popped.
            getParentFragmentManager().popBackStack();
        }

        // Returns true on every branch, so the back press is always treated as handled here.
        return true;
    }

    @Override
    public void onPageStarted(final WebView webView, final String url) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * タイムアウトダイアログを表示
     */
    @Override
    public void openTimeoutError() {
        final String contentText = getString(R.string.message_tmpl_please_check_your_network_and_try_again,
                getString(R.string.msg_timeout));
        // The text is built first; runOnUiThread runs the dialog code immediately on the UI thread
        // and posts it otherwise.
        requireActivity().runOnUiThread(() -> showTimeoutDialog(contentText));
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void openUrl(String url) {
        handleWebMessage(url, webView);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates webview_layout, which holds web_view2 and the reload, back and close buttons
        // looked up in onViewCreated.
        return inflater.inflate(R.layout.webview_layout, container, false);
    }

    @Override
    public void onDestroy() {
        // The WebView is released in onDestroy rather than onDestroyView, so that happens only
        // when the fragment itself is destroyed, not when just its view is.
        destroyWebView(webView);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.web_view2);
        setupWebView(webView, this);

        // 「再読み込み」ボタン
        ImageButton btnReload = view.findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reloads the current page with WebView.reload, while the timeout dialog reloads
                // by calling loadUrl with getUrl.
                getWebView(WebPageFragment.this).reload();
            }
        });
        // 「戻る」ボタン
        ImageButton btnBack = view.findViewById(R.id.button_back_timot);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Same order as allowsBackNavigation: history first, then finish or popBackStack.
                if (webView.canGoBack() == true) {
                    webView.goBack();
                } else if (getArguments() != null) {
                    if (getArguments().getBoolean("URL_SCHEME_FLG", false) == true) {
                        Intent intent = new Intent();
                        intent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        // 「閉じる」ボタン
        ImageButton btnClose = view.findViewById(R.id.button_close_timot);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Skips history entirely: with URL_SCHEME_FLG true it finishes the activity with
                // the 10002 result, otherwise, or without arguments, it pops the back stack.
                if (getArguments() != null) {
                    if (getArguments().getBoolean("URL_SCHEME_FLG", false) == true) {
                        Intent intent = new Intent();
                        intent.putExtra("FINISH_ACTIVITY_CODE", 10002);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        getParentFragmentManager().popBackStack();
                    }
                } else {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        webView = view.findViewById(R.id.web_view2);
        setupWebView(webView, this);
        // Without arguments the empty string is loaded. With arguments but no URL key, getString
        // returns null and nothing is loaded.
        String url = "";
        if (getArguments() != null) {
            url = getArguments().getString("URL");
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    private void showTimeoutDialog(String contentText) {
        // The confirm button goes to ReloadDialogListener, which reloads the current URL and
        // dismisses the dialog.
        showTwoButtonDialog(contentText, new ReloadDialogListener(this));
    }
}

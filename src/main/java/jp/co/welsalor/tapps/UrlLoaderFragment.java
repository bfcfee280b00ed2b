/*
 * Web screen that loads the URL from its arguments and handles the JSON answer of the token status
 * loader. That answer either sends a maintenance message to the hosting activity through
 * BridgeCallback, loads the token page URL with the chirashi list parameter, or shows an error
 * dialog. View binding, the back and forward buttons, back handling and the progress bar work like
 * the login screen in this package. A page timeout opens a dialog whose confirm button reloads the
 * page through ReloadListener, which reaches the WebView through the static getWebView accessor.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.sync.TokenStatusRequest;
import listener.BridgeCallback;
import listener.DialogCloseListener;
import listener.PageListener;

/**
 * First loads the URL from its arguments. The token request starts only when openFlyer is called,
 * and on success it replaces the page with the token URL.
 */
public class UrlLoaderFragment extends WebViewFragment implements PageListener {

    /**
     * ローダーコールバック
     */
    private final LoaderManager.LoaderCallbacks<String> loaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        
        @NonNull
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // Shows the spinner while the token status request runs; onPageFinished hides it once
            // the token URL loads, and the error and JSON failure paths hide it directly.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            return new TokenStatusRequest(getContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<String> loader, String data) {
            handleResponse(loader, data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<String> loader) {
        }

        public void handleResponse(@NonNull Loader<String> loader, final String data) {

            // callback is null once onDestroyView has run, so a late answer is dropped here before
            // the loader is destroyed or any view is touched.
            if (callback == null) {
                return;
            }

            // Destroying loader 0 means the next openFlyer call creates a fresh request;
            // initLoader would otherwise hand back the finished loader and its cached result.
            LoaderManager.getInstance(UrlLoaderFragment.this).destroyLoader(loader.getId());
            try {
                final JSONObject paramMap = new JSONObject(data);
                // getInt throws JSONException when result is missing or not a number, which leads
                // to the catch that only hides the spinner.
                final int result = paramMap.getInt("result");
                String resultMsg = null; // 表示用のメッセージ
                if (result == 0) {
                    // With result 0, maintenanceFlg is read first and status only when it is
                    // false; a missing key in either step goes to the JSONException path.
                    if (paramMap.getBoolean("maintenanceFlg")) {
                        final JSONObject maintenanceJson = new JSONObject();
                        try {
                            // The message carries TAG 9012, the maintenanceUrl as URL and
                            // MAINTENANCE true, and goes to the activity as a JSON string;
                            // resultMsg stays null, so no dialog is shown.
                            maintenanceJson.put("TAG", 9012);
                            maintenanceJson.put("URL", paramMap.getString("maintenanceUrl"));
                            maintenanceJson.put("MAINTENANCE", true);
                            callback.sendMessage(maintenanceJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        final String status = paramMap.getString("status");
                        if ("0".equals(status)) {
                            // トークン付きのURLを読み込む
                            String urlString = getString(R.string.service_token_page_url);
                            String token = paramMap.getString("token");
                            String encodedToken = null;

                            try {
                                // Percent-encodes the token in the Shift_JIS charset named "sjis";
                                // spaces become + and non-ASCII characters become escaped
                                // Shift_JIS bytes.
                                encodedToken = URLEncoder.encode(token, "sjis");
                            } catch (final UnsupportedEncodingException e) {
                            }
                            // For page URL P, chirashi list string C and token T the result is
                            // P?C&app_id_tkn=encoded T; C is inserted verbatim and replaces the
                            // page loaded from the arguments.
                            final String url = urlString + "?" + getString(R.string.service_token_chirashi_list) + "&app_id_tkn=" + encodedToken;
                            webView.loadUrl(url);
                        } else {
                            // エラーが発生した場合
                            final String errorCode = paramMap.getString("errorCode");
                            // Mapping: status 1 with errorCode 22 gives the parameter error,
                            // status 1 with any other code the subscriber mismatch, status 4 with
                            // 80 the unsubscribed message. Anything else, e.g. status 2 with
                            // errorCode 5, gives the general template wrapped around the
                            // something-wrong text and ":5".
                            if ("1".equals(status)) {
                                if ("22".equals(errorCode)) {
                                    resultMsg = getString(R.string.msg_paramter_error, ":" + errorCode);
                                } else {
                                    resultMsg = getString(R.string.msg_subscriber_mismatch, ":" + errorCode);
                                }
                            } else if ("4".equals(status) && "80".equals(errorCode)) {
                                resultMsg = getString(R.string.msg_unsubscribed_user);
                            } else {
                                // それ以外のエラー
                                resultMsg = getString(R.string.webview_general_error, getString(R.string.msg_something_wrong, ":" + errorCode));
                            }
                        }
                    }
                } else if (-7 == result) {
                    // result -7 puts the raw errorCode into the general error template, and -1
                    // uses the fixed text "System Error". Any other non-zero result sets no
                    // message, so no dialog is shown.
                    resultMsg = getString(R.string.webview_general_error, paramMap.getString("errorCode"));
                } else if (-1 == result) {
                    resultMsg = getString(R.string.webview_general_error, "System Error");
                }
                // Only the error branches set resultMsg; the token and maintenance branches skip
                // the dialog.
                if (resultMsg != null) {
                    progressBar.setVisibility(View.GONE);
                    // The single button only dismisses the dialog; the loaded page stays as it is.
                    showOneButtonDialog(resultMsg, new DialogCloseListener() {
                        @Override
                        public void onClose(final View v, final android.app.Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                }
            } catch (JSONException e) {
                // Malformed or incomplete JSON only hides the spinner; no message is shown.
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 画面中心に表示されるプログレスバー
     */
    private ProgressBar progressBar;
    /** 「戻る」ボタン */
    private ImageButton backButton;
    /** 「進む」ボタン */
    private ImageButton forwardButton;

    /**
     * Web view
     */
    private WebView webView;
    /**
     * Hosting activity, cast in onViewCreated and nulled in onDestroyView; handleResponse checks
     * it before doing anything.
     */
    private BridgeCallback callback;

    /**
     * コンストラクタ
     */
    public UrlLoaderFragment() {
    }

    /**
     * Used by ReloadListener. It returns the field as it is, which is null before onViewCreated
     * has run.
     */
    static WebView getWebView(UrlLoaderFragment fragment) {
        return fragment.webView;
    }

    /**
     * @param jsonString URLを含むJSON文字列
     * @return インスタンス
     */
    static UrlLoaderFragment newInstance(String jsonString) {
        // getString throws when the JSON has no URL key, so setArguments is skipped and
        // onViewCreated then loads the empty string.
        UrlLoaderFragment fragment = new UrlLoaderFragment();

        try {
            final Bundle args = new Bundle();
            final JSONObject paramMap = new JSONObject(jsonString);
            args.putString("URL", paramMap.getString("URL"));
            fragment.setArguments(args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onDestroyView() {
        // Clearing callback makes handleResponse ignore loader answers that arrive after the view
        // is gone.
        super.onDestroyView();
        destroyWebView(webView);
        callback = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The hosting activity must implement BridgeCallback, or this cast throws
        // ClassCastException.
        callback = (BridgeCallback) getActivity();

        webView = view.findViewById(R.id.web_view3);
        // プログレスバー
        progressBar = view.findViewById(R.id.progress_bar);
        // 「戻る」ボタン
        backButton = view.findViewById(R.id.button_back);
        forwardButton = view.findViewById(R.id.button_forward);
        // Runs before anything is loaded, when there is no history, so both buttons start
        // disabled; onWebViewCreated refreshes them.
        updateNavButtons();

        setupWebView(webView, this);

        // 「閉じる」ボタン
        View btnClose = view.findViewById(R.id.button_close);
        btnClose.setOnClickListener(this::onCloseClick);

        // 「戻る」ボタン
        backButton.setOnClickListener(this::onBackClick);

        // 「進む」ボタン
        forwardButton.setOnClickListener(this::onForwardClick);

        // URLを読み込む
        Bundle bundle = getArguments();
        // The default is the empty string whether the arguments or just the key are missing, so
        // loadUrl gets a non-null value.
        String url = "";

        if (bundle != null) {
            url = bundle.getString("URL", "");
        }
        webView.loadUrl(url);
    }

    private void showTimeoutDialog(String contentText) {
        // The confirm button goes to ReloadListener, which reloads the current URL through
        // getWebView and dismisses the dialog.
        showTwoButtonDialog(contentText, new ReloadListener(this));
    }

    /**
     * Finishes with RESULT_OK at once, skipping history; the transition is set after finish so it
     * applies to the closing animation.
     */
    private void onCloseClick(View v) {
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();

        requireActivity().overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    private void onBackClick(View v) {
        allowsBackNavigation();
    }

    private void onForwardClick(View v) {
        // goForward runs only when a forward entry exists; otherwise the tap does nothing.
        if (webView != null && webView.canGoForward() == true) {
            webView.goForward();
        }
    }

    private void updateNavButtons() {
        if (webView != null && backButton != null && forwardButton != null) {
            backButton.setEnabled(webView.canGoBack());
            forwardButton.setEnabled(webView.canGoForward());
        }
    }

    /**
     * 「戻る」ボタンのイベントを処理する
     */
    @Override
    public boolean allowsBackNavigation() {
        // Returns true in both branches, so the caller treats back as consumed whether it went
        // back in history or closed the activity.
        if (webView.canGoBack() == true) {
            webView.goBack();
        } else {
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();
            requireActivity().overridePendingTransition(R.anim.hold, R.anim.slide_down);
        }
        return true;
    }

    @Override
    public void onPageStarted(final WebView webView, final String url) {
        // Only switches to VISIBLE when the bar is not already shown.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWebViewCreated(@NonNull WebView webView) {
        // Hides the spinner and syncs the back and forward enabled states with the current
        // history.
        progressBar.setVisibility(View.GONE);
        updateNavButtons();
    }

    /**
     * ローダーを開始する.
     */
    @Override
    public void openFlyer() {
        // Ignored when no activity is attached. Otherwise loader 0 is started on the UI thread
        // with loaderCallbacks.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses id 0. A call while a request is still running reuses that loader rather
                    // than starting a second one.
                    LoaderManager.getInstance(UrlLoaderFragment.this).initLoader(0, null, UrlLoaderFragment.this.loaderCallbacks);
                }
            });
        }
    }

    /**
     * タイムアウトダイアログを表示
     */
    @Override
    public void openTimeoutError() {
        final String contentText = getString(R.string.message_tmpl_please_check_your_network_and_try_again, getString(R.string.msg_timeout));
        // The text is built on the calling thread; runOnUiThread runs the dialog code immediately
        // on the UI thread and posts it otherwise.
        requireActivity().runOnUiThread(() -> showTimeoutDialog(contentText));
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
       // Hides the spinner after every page load, including the token URL loaded from
       // handleResponse.
       progressBar.setVisibility(View.GONE);
    }

    @Override
    public void openUrl(String url) {
        // Passes the message URL to the base class handler along with this fragment's WebView.
        handleWebMessage(url, webView);
    }
}

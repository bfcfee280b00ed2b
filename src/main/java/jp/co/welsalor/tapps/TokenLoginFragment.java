/*
 * Login screen that asks a token status loader for a token and then opens the service token page
 * with it in a WebView. onViewCreated binds the views, registers this fragment as the page
 * listener and starts loader 0. The loader's JSON answer is handled once and the loader destroyed;
 * it then sends a maintenance message to the hosting activity through BridgeCallback, loads the
 * token URL, or shows an error dialog. Back and forward buttons move through the WebView history,
 * and back finishes the activity with RESULT_OK once history is empty, as close does at once. A
 * page timeout opens a two-button dialog whose confirm action reloads the current URL.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.app.Dialog;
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
import listener.PageListener;

public class TokenLoginFragment extends WebViewFragment implements PageListener {

    /**
     * Hosting activity, set in onViewCreated and cleared in onDestroyView; it receives the
     * maintenance message built in handleResponse.
     */
    private BridgeCallback callback;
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
     * コンストラクタ
     */
    public TokenLoginFragment() {
    }

    static TokenLoginFragment newInstance(String jsonString) {
        return new TokenLoginFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // callback goes away with the view and is set again by the next onViewCreated.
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
        // Runs before anything is loaded, when canGoBack and canGoForward are both false, so both
        // buttons start disabled; onWebViewCreated refreshes them later.
        updateNavButtons();

        setupWebView(webView, this);

        // 「閉じる」ボタン
        View btnClose = view.findViewById(R.id.button_close);
        btnClose.setOnClickListener(this::onCloseClick);

        // 「戻る」ボタン
        backButton.setOnClickListener(this::onBackClick);

        // 「進む」ボタン
        forwardButton.setOnClickListener(this::onForwardClick);

        // ローダ開始
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
    }

    private void onCloseClick(View v) {
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
        requireActivity().overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    private void onBackClick(View v) {
        allowsBackNavigation();
    }

    private void onForwardClick(View v) {
        // goForward is only called when there is a forward entry, so a tap on the end of history
        // does nothing.
        if (webView != null && webView.canGoForward() == true) {
            webView.goForward();
        }
    }

    /**
     * ローダーコールバック
     */
    private final LoaderManager.LoaderCallbacks<String> loaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {

        @NonNull
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // Shows the spinner while the token status request runs. onPageFinished hides it after
            // the token URL loads; the error dialog path and the JSON failure path hide it
            // directly.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The loader's String result arrives in onLoadFinished and goes to handleResponse.
            return new TokenStatusRequest(getContext());
        }

        @Override
        public void onLoadFinished(@NonNull Loader<String> loader, String data) {
            handleResponse(loader, data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<String> loader) {
        }

        /**
         * サーバーから取得した内容に応じて表示制御
         * @param param すべての情報が入っているjson
         */
        public void handleResponse(@NonNull Loader<String> loader, final String param) {
            // Destroys loader 0 before parsing so this answer is handled once; a loader that is
            // kept is handed back by initLoader with its cached result instead of running a new
            // request.
            LoaderManager.getInstance(TokenLoginFragment.this).destroyLoader(loader.getId());
            try {
                JSONObject paramMap = new JSONObject(param);
                // getInt throws JSONException if result is missing or not a number, which leads to
                // the catch at the end that only hides the spinner.
                int result = paramMap.getInt("result");
                String resultMsg = null; // 表示用のメッセージ
                // With result 0, maintenanceFlg is read first and status only when it is false; a
                // missing key in either step also goes to the JSONException path.
                if (result == 0) {
                    if (paramMap.getBoolean("maintenanceFlg")) {
                        // The message carries TAG 9012, the maintenanceUrl as URL and MAINTENANCE
                        // true, and goes to the activity as a JSON string; resultMsg stays null,
                        // so no dialog follows.
                        JSONObject maintenanceJson = new JSONObject();
                        try {
                            maintenanceJson.put("TAG", 9012);
                            maintenanceJson.put("URL", paramMap.getString("maintenanceUrl"));
                            maintenanceJson.put("MAINTENANCE", true);
                            callback.sendMessage(maintenanceJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String status = paramMap.getString("status");
                        // status "0" is the success case; any other status reads errorCode and
                        // picks an error message below.
                        if ("0".equals(status) == true) {
                            // トークン付きのURLを読み込む
                            String urlString = getString(R.string.service_token_page_url);
                            String token = paramMap.getString("token");
                            String encodedToken = null;
                            try {
                                // Percent-encodes the token in the Shift_JIS charset named "sjis";
                                // URLEncoder turns spaces into + and non-ASCII characters into
                                // escaped Shift_JIS bytes.
                                encodedToken = URLEncoder.encode(token, "sjis");
                            } catch (UnsupportedEncodingException e) {
                            }
                            // For page URL P, service-type string S and token T the result is
                            // P?S&app_id_tkn=encoded T; S is inserted verbatim, so it supplies its
                            // own key and value.
                            String url = urlString + "?" + getString(R.string.service_token_service_type) + "&app_id_tkn=" + encodedToken;
                            webView.loadUrl(url);
                        } else {
                            // エラーが発生した場合
                            String errorCode = paramMap.getString("errorCode");
                            // Mapping: status 1 with errorCode 22 gives the parameter error,
                            // status 1 with any other code the subscriber mismatch, status 4 with
                            // 80 the unsubscribed message. Everything else, e.g. status 3 with
                            // errorCode 10, gives the general template filled with the
                            // something-wrong text and ":10".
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
                // the dialog and leave the spinner to the page callbacks.
                if (resultMsg != null) {
                    progressBar.setVisibility(View.GONE);
                    // The single button only dismisses the dialog; the screen stays open.
                    showOneButtonDialog(resultMsg, (view, dialog) -> dialog.dismiss());
                }
            } catch (JSONException e) {
                // Malformed or incomplete JSON only hides the spinner; no message is shown to the
                // user.
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Confirm action of the timeout dialog. It reloads the current URL when there is one and
     * closes the dialog in either case.
     */
    private void reloadPage(View view, Dialog dialog) {
        if (webView.getUrl() != null) {
            webView.loadUrl(webView.getUrl());
        }
        dialog.dismiss();
    }

    private void updateNavButtons() {
        // The null check lets this run from onViewCreated and onWebViewCreated without depending
        // on whether all three views are bound yet.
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
        // Only switches to VISIBLE when the bar is not already shown; onPageFinished and
        // onWebViewCreated hide it.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWebViewCreated(@NonNull WebView webView) {
        // Hides the spinner and syncs the back and forward enabled states with the WebView's
        // current history.
        progressBar.setVisibility(View.GONE);
        // Update navigation button states
        updateNavButtons();
    }

    /**
     * タイムアウトダイアログを表示
     */
    @Override
    public void openTimeoutError() {
        final String contentText = getString(R.string.message_tmpl_please_check_your_network_and_try_again,
                getString(R.string.msg_timeout));
        // The text is built on the calling thread; runOnUiThread runs the dialog code immediately
        // when already on the UI thread and posts it otherwise.
        requireActivity().runOnUiThread(() -> showTimeoutDialog(contentText));
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        // Hides the spinner after each page load, including the token page loaded from
        // handleResponse.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void openUrl(String url) {
        // Passes the message URL to the base class handler along with this fragment's WebView.
        handleWebMessage(url, webView);
    }

    private void showTimeoutDialog(String contentText) {
        // The confirm button goes to reloadPage, which reloads the current URL and dismisses the
        // dialog.
        showTwoButtonDialog(contentText, this::reloadPage);
    }
}

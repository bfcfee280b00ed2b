/*
 * Shows the member page, which can only be opened with an access token. On view creation it starts
 * loader 0, a TokenLoader. The loader's JSON result leads to one of three outcomes: the mypage URL
 * is loaded with the token in its query, the hosting activity is asked by message to show a
 * maintenance page, or an error dialog is shown. The reload button fetches the token again when
 * nothing is loaded yet or the WebView still shows the mypage URL; otherwise it reloads the
 * current page. The WebView callbacks handle the progress bar and the back button, and the hosting
 * activity must implement JsonMessageListener.
 */
package jp.co.welsalor.tapps;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.common.GAManager;
import jp.co.welsalor.tapps.loader.TokenLoader;
import jp.co.welsalor.tapps.web.WebHeaders;
import jp.co.welsalor.tapps.listener.DialogClickListener;
import jp.co.welsalor.tapps.listener.DialogDismissListener;
import jp.co.welsalor.tapps.listener.JsonMessageListener;
import jp.co.welsalor.tapps.listener.WebFragmentCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class STM110Fragment extends BaseWebFragment implements WebFragmentCallbacks {

    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton historyBackButton;

    private JsonMessageListener bridge;

    /**
     * True only when the URL starts with the web_mypage string (index 0). A mypage URL carrying
     * the token query still matches, but a URL that merely contains the string later does not. The
     * argument must be non-null; the reload handler checks for null first.
     */
    private boolean isMypageUrl(String url) {
        return url.indexOf(getString(R.string.web_mypage)) == 0;
    }

    // fetches the access token, then opens the mypage with it
    private final LoaderManager.LoaderCallbacks<String> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // The progress bar is shown here because no page load has started yet while the token
            // is being fetched.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            return new TokenLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // The loader is destroyed as soon as it delivers. Without this, a later initLoader(0,
            // ...) would reuse the finished loader instead of creating a new TokenLoader, and no
            // new token request would be made.
            LoaderManager.getInstance(STM110Fragment.this).destroyLoader(loader.getId());

            String errorMsg = null;
            try {
                // result 0 reads maintenanceFlg, then status. For example,
                // {"result":0,"maintenanceFlg":false,"status":"1","errorCode":"22"} ends in NE0019
                // with ":22", and the same input with errorCode "5" ends in NE0015 with ":5".
                // result -7 shows the errorCode and -1 shows "System Error". Any other nonzero
                // result leaves errorMsg null, so no dialog appears. A missing key or malformed
                // text throws JSONException and gives the system error.
                JSONObject json = new JSONObject(data);
                int result = json.getInt("result");

                if (0 == result) {
                    boolean maintenanceFlg = json.getBoolean("maintenanceFlg");

                    if (maintenanceFlg) {
                        JSONObject jsonSend = new JSONObject();
                        try {
                            jsonSend.put("TAG", 9012);
                            jsonSend.put("URL", json.getString("maintenanceUrl"));
                            jsonSend.put("MAINTENANCE", true);

                            // The maintenance page is opened by the activity, not in this WebView,
                            // through a message tagged 9012 that carries maintenanceUrl and
                            // MAINTENANCE true.
                            bridge.onMessage(jsonSend.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        final String status = json.getString("status");

                        if ("0".equals(status)) {
                            String url = getString(R.string.web_mypage);
                            String token = json.getString("token");
                            try {
                                // The token is URL-encoded in Shift_JIS ("sjis") before it is
                                // appended as the app_id_tkn query parameter.
                                token = URLEncoder.encode(token, "sjis");
                            } catch (UnsupportedEncodingException e) {
                                token = null;
                            }
                            url += "?app_id_tkn=" + token;
                            webView.loadUrl(url, WebHeaders.buildHeaders(getActivity(), url));
                        } else {
                            String errorCode = json.getString("errorCode");
                            if ("1".equals(status)) {
                              if ("22".equals(errorCode)) {
                                  errorMsg = getString(R.string.NE0019, ":" + errorCode);
                              } else {
                                  errorMsg = getString(R.string.NE0015, ":" + errorCode);
                              }
                            } else {
                                errorMsg = getString(R.string.NE0004, getString(R.string.server_res_api_err, ":" + errorCode));
                            }
                        }
                    }
                } else {
                    if (-7 == result) {
                        errorMsg = getString(R.string.NE0004, json.getString("errorCode"));
                    } else if (-1 == result) {
                        errorMsg = getString(R.string.NE0004, "System Error");
                    }
                }
            } catch (JSONException e) {
                progressBar.setVisibility(View.GONE);
                errorMsg = getString(R.string.NE0004, "System Error");
            }

            // Only the error paths set errorMsg. The dialog just closes, so the WebView stays
            // empty and the next reload, which sees a null URL, fetches the token again.
            if (errorMsg != null) {
                progressBar.setVisibility(View.GONE);
                showDialog(errorMsg, new DialogDismissListener() {
                    @Override
                    public void onClick(View view, Dialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }
    };

    @Override
    public void onTimeoutError() {
        showDialog(getString(R.string.NE0009, getString(R.string.server_res_timeout_err)), new DialogClickListener() {
            @Override
            public void onClick(View view, Dialog dialog) {
                // A dialog click can arrive after the fragment has been detached, and then
                // getActivity() returns null.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl(webView.getUrl(), WebHeaders.buildHeaders(getActivity(), webView.getUrl()));
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stm110, container, false);
    }

    @Override
    public void onDestroyView() {
        releaseWebView(webView);
        bridge = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GAManager.trackScreen(getActivity(), "/mypage/");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast fails with ClassCastException unless the hosting activity implements
        // JsonMessageListener.
        bridge = (JsonMessageListener) getActivity();

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        webView = (WebView)view.findViewById(R.id.webView);
        setupWebView(webView, this);

        historyBackButton = (ImageButton)view.findViewById(R.id.history_back);
        historyBackButton.setVisibility(View.INVISIBLE);
        historyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAManager.trackEvent(getActivity(), "Tool-bar", "button_click", "Back");
                if (webView != null) {
                    webView.goBack();
                }
            }
        });

        ImageButton reloadButton = (ImageButton)view.findViewById(R.id.refresh);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAManager.trackEvent(getActivity(), "Tool-bar", "button_click", "Reload");
                // Nothing loaded yet (the token request ended in an error): ask for the token again.
                if (webView.getUrl() == null || isMypageUrl(webView.getUrl())) {
                    // Because onLoadFinished destroyed the previous loader, this call creates a
                    // new TokenLoader and fetches a new token.
                    LoaderManager.getInstance(STM110Fragment.this).initLoader(0, null, loaderCallbacks);
                } else {
                    webView.reload();
                }
            }
        });

        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAManager.trackEvent(getActivity(), "Tool-bar", "button_click", "Menu");

                try {
                    JSONObject json = new JSONObject();
                    json.put("TAG", 3020);
                    json.put("URL", getString(R.string.web_menu));
                    json.put("MENU_FLG", true);

                    bridge.onMessage(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The mypage is not loaded directly: the page load waits for the token, which
        // onLoadFinished appends to the URL.
        LoaderManager.getInstance(STM110Fragment.this).initLoader(0, null, loaderCallbacks);
    }

    @Override
    public boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // This is checked again after every load, so the back button appears only when the WebView
        // has history.
        progressBar.setVisibility(View.GONE);

        if (view.canGoBack()) {
            historyBackButton.setVisibility(View.VISIBLE);
        } else {
            historyBackButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showMessage(String msg) {
        showErrorPage(msg, webView);
    }
}

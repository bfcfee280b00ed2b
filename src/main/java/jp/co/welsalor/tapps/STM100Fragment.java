/*
 * Shows the notice web page in a WebView under a toolbar with back, reload and menu buttons.
 * onViewCreated looks up the views, passes the WebView to setupWebView with this fragment as its
 * WebFragmentCallbacks, and loads the web_notice URL with headers from WebHeaders. The callback
 * methods then keep the toolbar in step with the page: the progress bar shows while a page loads,
 * and the back button appears only when the WebView has history. The hosting activity must
 * implement JsonMessageListener, because the menu button sends it a JSON message instead of
 * navigating in this WebView.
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

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.common.GAManager;
import jp.co.welsalor.tapps.web.WebHeaders;
import jp.co.welsalor.tapps.listener.DialogClickListener;
import jp.co.welsalor.tapps.listener.JsonMessageListener;
import jp.co.welsalor.tapps.listener.WebFragmentCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class STM100Fragment extends BaseWebFragment implements WebFragmentCallbacks {

    private WebView webView;
    private ProgressBar progressBar;
    private ImageButton historyBackButton;

    private JsonMessageListener bridge;

    @Override
    public void onTimeoutError() {
        // The dialog's click handler reloads the current URL through loadUrl with headers rebuilt
        // for that URL, not through reload(). The call is posted to the UI thread because Android
        // requires WebView calls to run there.
        showDialog(getString(R.string.NE0009, getString(R.string.server_res_timeout_err)), new DialogClickListener() {
            @Override
            public void onClick(View view, Dialog dialog) {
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
        return inflater.inflate(R.layout.fragment_stm100, container, false);
    }

    @Override
    public void onDestroyView() {
        // The WebView is released and the activity reference dropped before super.onDestroyView,
        // so the fragment does not keep the activity once its view is gone.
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
        // This runs on every resume, so returning to the fragment records the screen view again.
        GAManager.trackScreen(getActivity(), "/notice/");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This throws ClassCastException if the hosting activity does not implement
        // JsonMessageListener.
        bridge = (JsonMessageListener) getActivity();

        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);

        webView = (WebView)view.findViewById(R.id.webView);
        setupWebView(webView, this);

        historyBackButton = (ImageButton)view.findViewById(R.id.history_back);
        // INVISIBLE keeps the button's layout space. onPageFinished shows it once there is history
        // to go back to.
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
                webView.reload();
            }
        });

        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GAManager.trackEvent(getActivity(), "Tool-bar", "button_click", "Menu");

                try {
                    JSONObject json = new JSONObject();
                    // The message carries TAG 3020, the web_menu URL and MENU_FLG true, and is
                    // sent as a string for the activity to act on. If building it throws
                    // JSONException, the error is only logged and nothing is sent.
                    json.put("TAG", 3020);
                    json.put("URL", getString(R.string.web_menu));
                    json.put("MENU_FLG", true);

                    bridge.onMessage(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // load notice page
        String url = getString(R.string.web_notice);
        // Headers are built for the URL being loaded, the same way the timeout retry builds them.
        webView.loadUrl(url, WebHeaders.buildHeaders(getActivity(), url));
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
    public void onPageStarted(WebView view, String url) {
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // This is checked again after every load, so the back button follows the WebView's history
        // as the user navigates forward and back.
        progressBar.setVisibility(View.GONE);

        if (view.canGoBack()) {
            historyBackButton.setVisibility(View.VISIBLE);
        } else {
            historyBackButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showMessage(String msg) {
        // The error text is handed to the base class, which shows it through the WebView.
        showErrorPage(msg, webView);
    }
}

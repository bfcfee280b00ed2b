/*
 * Shows one URL in a WebView with a progress bar, a back button and a close button. newInstance
 * copies the URL field of a JSON string into the fragment arguments, and onViewCreated binds the
 * views, registers this fragment as the page listener and loads that URL. The back button walks
 * the WebView history and, once the history is empty, finishes the activity with RESULT_OK, which
 * the close button does at once, with a different exit animation.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import listener.PageListener;

public class SimpleWebFragment extends WebViewFragment implements PageListener {

    /**
     * プログレスバー
     */
    private ProgressBar progressBar;
    /** Web view */
    private WebView webView;

    /**
     * コンストラクタ
     */
    public SimpleWebFragment() {
    }

    /**
     * Malformed JSON throws before setArguments, so the fragment has no arguments and
     * onViewCreated loads nothing; JSON without a URL key gives an empty Bundle, with the same
     * result.
     */
    static SimpleWebFragment newInstance(String jsonString) {
        SimpleWebFragment fragment = new SimpleWebFragment();
        try {
            final Bundle args = new Bundle();
            JSONObject messageJson = new JSONObject(jsonString);
            if (messageJson.has("URL")) {
                args.putString("URL", messageJson.getString("URL"));
            }
            fragment.setArguments(args);
        } catch (JSONException e) {
        }
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_go_out, container, false);
    }

    @Override
    public void onDestroyView() {
        // Releases the WebView bound in onViewCreated before the base class tears the view down.
        destroyWebView(webView);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.web_view3);

        // Registers this fragment as the PageListener, so onPageStarted and onPageFinished drive
        // progressBar, which is looked up just above.
        setupWebView(webView, this);

        // 「戻る」ボタン
        View btnBack = view.findViewById(R.id.button_back_fragment);
        btnBack.setOnClickListener(this::onBackClick);
        // 「閉じる」ボタン
        View btnClose = view.findViewById(R.id.button_close);
        btnClose.setOnClickListener(this::onCloseClick);

        // URL
        if (getArguments() != null) {
            String url = getArguments().getString("URL");
            if (url != null) {
                webView.loadUrl(url);
            }
        }
    }

    private void onBackClick(View v) {
        allowsBackNavigation();
    }

    /**
     * Same result as the back path once history is empty, but it skips history and uses the
     * hold/slide_down animation pair rather than hold_2/slide_down_2; overridePendingTransition
     * follows finish so it applies to the closing transition.
     */
    private void onCloseClick(View v) {

        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();

        requireActivity().overridePendingTransition(R.anim.hold, R.anim.slide_down);
    }

    /**
     * 「戻る」ボタンのイベントを処理する
     */
    @Override
    public boolean allowsBackNavigation() {
        // Returns true in both branches, so a back press always counts as handled, whether it
        // moved back in history or closed the activity.
        if (webView.canGoBack() == true) {
            webView.goBack();
        } else {
            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();

            requireActivity().overridePendingTransition(R.anim.hold_2, R.anim.slide_down_2);
        }
        return true;
    }

    @Override
    public void onPageStarted(final WebView webView, final String url) {
        // Only switches to VISIBLE when the bar is not already shown; onPageFinished hides it
        // again with GONE.
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(final WebView webView, final String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void openUrl(String url) {
        // Passes the message URL to the base class handler along with this fragment's WebView.
        handleWebMessage(url, webView);
    }
}

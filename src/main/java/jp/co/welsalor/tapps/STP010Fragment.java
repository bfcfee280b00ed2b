package jp.co.welsalor.tapps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import listener.PageListener;

/**
 * The top page that MainActivity shows: the header (drawer menu, update, my QR, news) over the top
 * page's WebView.
 */
public class STP010Fragment extends WebViewFragment implements PageListener {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stp010, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.webview);
        setupWebView2(webView, this);
        webView.loadUrl(getString(R.string.top_page_url));
    }

    @Override
    public void onDestroyView() {
        destroyWebView(webView);
        super.onDestroyView();
    }

    @Override
    public void openUrl(String json) {
        handleWebMessage(json, webView);
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onWebViewCreated(WebView view) {
        progressBar.setVisibility(View.GONE);
    }
}

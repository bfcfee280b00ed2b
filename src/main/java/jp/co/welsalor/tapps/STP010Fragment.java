/*
 * Shows the top page in a WebView with a progress bar. On a fresh start it also looks up the
 * newest welcome measure off the main thread and shows it in a bottom sheet. The WebView is set up
 * through WebViewFragment.setupWebView with this fragment as its PageListener, whose page start
 * and finish callbacks drive the bar. openUrl hands page requests to handleWebMessage.
 */
package jp.co.welsalor.tapps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;

import app.dialog.MessageLinkBottomSheet;
import app.welcome.Measure;
import app.welcome.WelcomeRepository;
import listener.PageListener;

/**
 * The top page that MainActivity shows: the header (drawer menu, update, my QR, news) over the top
 * page's WebView, and the welcome message of the moment in a MessageLinkBottomSheet.
 */
public class STP010Fragment extends WebViewFragment implements PageListener {

    /** The welcome measures' navi of the top page. */
    static final int WELCOME_NAVI = 1;

    /**
     * Set in onViewCreated and destroyed in onDestroyView, so it lives only as long as the view.
     */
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
        setupWebView(webView, this);
        // Loaded on every view creation, including after a recreation.
        webView.loadUrl(getString(R.string.top_page_url));
        // Only on a fresh start, so a recreation does not show the sheet again.
        if (savedInstanceState == null) {
            showWelcomeMessage();
        }
    }

    private void showWelcomeMessage() {
        WelcomeRepository repository = new WelcomeRepository(requireContext().getApplicationContext());
        // The repository lookup runs on a background thread. The sheet goes back to the UI thread
        // only when a measure exists and the fragment still has an activity.
        Executors.newSingleThreadExecutor().execute(() -> {
            Measure measure = repository.getLatestMeasure(WELCOME_NAVI);
            if (measure != null && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Checked again on the UI thread, because the fragment may have left meanwhile
                    // and showing a DialogFragment after state is saved throws
                    // IllegalStateException.
                    if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                        MessageLinkBottomSheet.newInstance(measure).show(getParentFragmentManager(), "welcome");
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Runs before super, while the view still holds the WebView.
        destroyWebView(webView);
        super.onDestroyView();
    }

    @Override
    public void openUrl(String json) {
        // Page requests go through WebViewFragment.handleWebMessage together with this page's
        // WebView.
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
        // The bar starts hidden once the WebView is reported created; onPageStarted shows it again
        // for each load.
        progressBar.setVisibility(View.GONE);
    }
}

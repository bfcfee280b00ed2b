/*
 * Shows a help page in a WebView hosted by a fragment: the activity passes the URL extra to
 * HelpFragment, which loads it with headers from WebUtils and shows a progress bar while pages
 * load. The close button and the back key both finish the activity, and an activity recreated from
 * saved state finishes itself at once.
 */
package jp.co.welsalor.tapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.welsalor.Tsite.R;

import web.WebUtils;
import webview.WebViewListener;

public class LinkRayHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_linkray_help);

        Intent intent = getIntent();
        // May be null when the extra is absent; the fragment's getString default then turns it
        // into an empty string.
        String url = intent.getStringExtra("URL");


        Fragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The back key is handled in onKeyDown, which finishes the activity instead of popping
        // this back stack entry.
        transaction.addToBackStack(null);
        transaction.replace(R.id.guide_container, fragment);
        transaction.commit();

        ImageButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the close button sets RESULT_OK; the back key finishes without setting
                    // a result.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        // WebViewの状態は復元されないので、再生成時は画面を閉じる
        if (savedInstanceState != null) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is skipped for the back key, so the fragment back stack is not popped
        // and the activity closes directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class HelpFragment extends BaseFragment implements WebViewListener {

        private WebView webView;
        private ProgressBar progressBar;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_linkray_help, container, false);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The WebView assigned in onViewCreated is handed to destroyWebView after the view is
            // torn down.
            destroyWebView(webView);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            progressBar = view.findViewById(R.id.progress_bar);

            Bundle args = getArguments();
            String url = "";
            if (args != null) {
                url = args.getString("URL", "");
            }

            webView = view.findViewById(R.id.webView);
            // Registers this fragment as the listener, so its showProgress and hideProgress
            // callbacks below drive the progress bar.
            setupWebView(webView, this);
            webView.loadUrl(url, WebUtils.getRequestHeaders(getActivity(), url));
        }

        @Override
        public void onTitleChanged(String title) {

        }

        @Override
        public void showProgress(WebView webView, String url) {
            // Sets VISIBLE only when the bar is not already shown, so repeated calls during a load
            // change nothing.
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void hideProgress(WebView webView, String url) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

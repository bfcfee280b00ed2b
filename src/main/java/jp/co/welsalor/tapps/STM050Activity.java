/*
 * Shows the URL from the Intent in a WebView with no buttons of its own, and reports a screen name
 * each time it comes to the foreground. onResume takes the WebView's current URL, or the Intent's
 * URL before anything has loaded, and tracks /login/ or /tutorial/ when it begins with web_host
 * joined to web_login or web_tutorial. getWebView exposes the WebView to other code.
 */
package jp.co.welsalor.tapps;

import android.os.Bundle;
import android.webkit.WebView;

import com.tracker.session.SessionTracker;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.co.welsalor.tapps.common.GAManager;

/**
 * 指定URLをWebViewで表示する画面
 */
public class STM050Activity extends BaseActivity {

	private WebView webView;


// ------------------------------------
// ▽ライフサイクル
// ------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stm050);

		// WebView表示
		webView = (WebView) findViewById(R.id.webView);
		setupWebView(webView);

		// リクエストURL
		String url = getIntent().getStringExtra("URL");
		webView.loadUrl(url, AppSettings.getRequestHeaders(this, url));
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		String url = webView.getUrl();
		// 未読み込み時は Intent の URL を使う
		if (url == null) {
			url = getIntent().getStringExtra("URL");
		}
		// Prefix tests on web_host joined to the path string; login is checked first, and a URL
		// matching neither sends no screen name, though SessionTracker still resumes.
		if (url.startsWith(getString(R.string.web_host) + getString(R.string.web_login))) {
			GAManager.trackScreen(this, "/login/");

		} else if (url.startsWith(getString(R.string.web_host) + getString(R.string.web_tutorial))) {
			GAManager.trackScreen(this, "/tutorial/");
		}

		SessionTracker.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SessionTracker.pause();
	}


// ------------------------------------
// △ライフサイクル
// ------------------------------------

// ------------------------------------
// ▽GETTER/SETTER
// ------------------------------------

	public WebView getWebView() {
		// Returns the instance that destroyWebView releases in onDestroy.
		return webView;
	}

// ------------------------------------
// △GETTER/SETTER
// ------------------------------------
	
	@Override
	public void onDestroy() {
		destroyWebView(webView);
		super.onDestroy();
	}
}

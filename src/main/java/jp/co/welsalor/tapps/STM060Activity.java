/*
 * Shows the URL from the Intent in a WebView with back, forward, reload and close buttons, and has
 * no browser button or camera check. onCreate gives this activity to setupWebView as the
 * PageLoadListener, starts the load and then wires the buttons. onPageLoaded keeps back and
 * forward enabled only when the WebView can move that way. The device back key walks WebView
 * history first, then closes the screen by the same FIRST_ACTIVITY rule as the close button.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.co.welsalor.tapps.listener.PageLoadListener;

/**
 * 指定URLをWebViewで表示する画面
 */
public class STM060Activity extends BaseActivity implements PageLoadListener {

	/**
	 * Shared by the button handlers, onPageLoaded, onKeyDown and onDestroy.
	 */
	private WebView webView;
	private Button backButton;
	private Button nextButton;
	private Button reloadButton;
	private Button closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stm060);

		// WebView表示
		webView = (WebView) findViewById(R.id.webView);
		setupWebView(webView, this);
		
		// リクエストURL
		String url = getIntent().getStringExtra("URL");
		// The load starts before the buttons are wired, and onPageLoaded later sets
		// their enabled state.
		webView.loadUrl(url, AppSettings.getRequestHeaders(this, url));
		
		// 戻るボタン
		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps a click from doing anything when there is no history, even
				// before onPageLoaded has set the enabled state.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		// 進むボタン
		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		
		// 再読込ボタン
		reloadButton = (Button) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		// 閉じるボタン
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With FIRST_ACTIVITY set, the caller gets RESULT_OK with FINISH_ACTIVITY_CODE
				// 10000, and applyCloseAnimation is not run.
				if (getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
					// 復帰処理
					Intent intent = new Intent();
					intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// 終了処理
					finish();
					applyCloseAnimation();
				}
			}
		});
		
	}
	
	
	@Override
	public void onPageLoaded(WebView view, String url) {

		// Example: after following one link from the first page, canGoBack is true and
		// canGoForward false, so back is enabled and next disabled; going back flips both.
		if (view.canGoBack()) {
			backButton.setEnabled(true);
		} else {
			backButton.setEnabled(false);
		}
		
		if (view.canGoForward()) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.log("TAPPS", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 if (webView.canGoBack()) {
				webView.goBack();
				// super is not called, so the default back handling does not also run after
				// goBack.
				return false;
			} else {
				if (getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
					// 端末のバックキー処理
					Intent intent = new Intent();
					intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
					setResult(RESULT_OK, intent);
					finish();
					return false;
				} else {
					// 終了処理
					finish();
					applyCloseAnimation();
				}
			}
		}
		// Without FIRST_ACTIVITY, the screen is finished and applyCloseAnimation runs, then the key still
		// reaches super.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// Releases the WebView before the base class finishes its own teardown.
		destroyWebView(webView);
		super.onDestroy();
	}
}

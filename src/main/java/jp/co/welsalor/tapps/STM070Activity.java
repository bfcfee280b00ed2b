/*
 * Shows the URL from the Intent in a WebView with back, forward, open-in-browser, reload and close
 * buttons. onCreate gives this activity to setupWebView as the PageLoadListener, starts the load
 * and wires the buttons; onPageLoaded then mirrors the WebView's history into the enabled state of
 * back and forward. The browser button goes through showBrowserDialog, whose Yes button sends the
 * WebView's current URL to the system with ACTION_VIEW. The device back key walks history before
 * closing the screen under the same FIRST_ACTIVITY rule as the close button.
 */
package jp.co.welsalor.tapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
public class STM070Activity extends BaseActivity implements PageLoadListener {

	/**
	 * The single WebView shared by the button handlers, the browser dialog, onPageLoaded,
	 * onKeyDown and onDestroy.
	 */
	private WebView webView;
	private Button backButton;
	private Button nextButton;
	private Button browserButton;
	private Button reloadButton;
	private Button closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stm070);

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
				// The guard makes a click a no-op when there is no history, even before the first
				// onPageLoaded call.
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
		
		// ブラウザで開くボタン
		browserButton = (Button) findViewById(R.id.blowserButton);
		browserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing opens until the user answers the dialog; its message is the NI0001
				// string resource.
				showBrowserDialog(getString(R.string.NI0001));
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

		// Both buttons follow the WebView's own history after each load: on the first page both
		// are disabled, and after going back from a second page back is disabled and next enabled.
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
	
	/**
	 * ブラウザ起動の選択ダイアログ
	 * 
	 * @param content
	 *            メッセージ内容
	 */
	protected void showBrowserDialog(String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content);
		// Not cancelable, so the dialog closes only through Yes or No, and each dismisses it
		// before acting.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppLogger.log("TAPPS", "ブラウザ起動");
				// getUrl is the page currently displayed, which after in-page navigation differs
				// from the Intent's URL.
				Uri uri = Uri.parse(webView.getUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		registerDialog(dialog);
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.log("TAPPS", "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			 // Back first steps through the WebView history; the screen closes only when there is
			 // none left.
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

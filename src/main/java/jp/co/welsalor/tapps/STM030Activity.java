/*
 * Shows the URL from the Intent in a WebView with a progress bar and a close button, keeping the
 * title visible only when the URL begins with the kiyakuUrl string resource. onCreate also stores
 * the MAINTENANCE extra, which other code reads through isMaintenance. Back key and close button
 * both end the screen: with FIRST_ACTIVITY they hand RESULT_OK and FINISH_ACTIVITY_CODE 10000 to
 * the caller, otherwise they finish and run applyCloseAnimation.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tracker.session.SessionTracker;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;

/**
 * 指定URLをWebViewで表示する画面
 */
public class STM030Activity extends BaseActivity {

	private WebView webView;
	private Button closeButton;
	private TextView titleText;

	/**
	 * Read once from the MAINTENANCE extra in onCreate, false when absent, and exposed only
	 * through isMaintenance.
	 */
	private boolean maintenance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stm030);

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		setProgressBar(progressBar);

		// WebView表示
		webView = (WebView) findViewById(R.id.webView);
		// Unlike the screens with navigation buttons, no PageLoadListener is passed here.
		setupWebView(webView);

		// リクエストURL
		Intent intent = getIntent();
		String url = intent.getStringExtra("URL");
		maintenance = intent.getBooleanExtra("MAINTENANCE", false);
		webView.loadUrl(url, AppSettings.getRequestHeaders(this, url));

		// 規約URL以外はタイトルを非表示
		titleText = (TextView) findViewById(R.id.titleText);
		// A prefix test: the kiyakuUrl value followed by any path or query keeps the title, any
		// other URL hides it with INVISIBLE, which still keeps its layout space.
		if (!url.startsWith(getString(R.string.kiyakuUrl))) {
			titleText.setVisibility(View.INVISIBLE);
		}

		// 閉じるボタン
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// With FIRST_ACTIVITY set, the caller gets FINISH_ACTIVITY_CODE 10000 instead of
				// applyCloseAnimation running.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.log("TAPPS", "onKeyDown");
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key always leaves this screen; WebView history is never walked here.
			if (getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
				// 端末のバックキー処理
				Intent intent = new Intent();
				intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
				setResult(RESULT_OK, intent);
				finish();
				// super is not called on this path, so the default back handling is skipped.
				return false;
			} else {
				// 終了処理
				finish();
				applyCloseAnimation();
			}
		}
		// On the non-FIRST_ACTIVITY path the key still reaches super after finish, as do all other
		// keys.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SessionTracker.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SessionTracker.pause();
	}
	

	// リクエストコード 9010 の結果ではメッセージを表示する
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9010) {
			showMessage(getString(R.string.NE0010));
		} else {
			// Any other request code is left to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	public boolean isMaintenance() {
		return maintenance;
	}
	

	@Override
	public void onDestroy() {
		destroyWebView(webView);
		super.onDestroy();
	}
}

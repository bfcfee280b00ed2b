/*
 * Shows a page in a WebView with back, forward, browser, reload and close buttons. Any URL that
 * TlscUtil.isAllowedUrl rejects is kept out of the app: the activity finishes and hands the URL to
 * the device browser. handleIntent runs from both onCreate and onNewIntent. It takes the URL from
 * a web-search intent's EXTRA_RETURN_RESULT or from the "URL" extra, and loads it only when camera
 * permission is held; otherwise it requests the permission. onRequestPermissionsResult then reads
 * the same extras again and loads the page whatever the answer. onPageLoaded keeps the back and
 * forward buttons in step with history.
 */
package jp.co.welsalor.tapps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.tracker.session.SessionTracker;

import app.util.TlscUtil;
import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.co.welsalor.tapps.listener.PageLoadListener;

/**
 * ShowU表示用アクティビティ
 */
public class ShowUActivity extends BaseActivity implements PageLoadListener {
	/** WebView */
	private WebView webView;

	/** 戻るボタン */
	private Button backButton;

	/** 次へボタン */
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showu);

		// WebViewを取得
		webView = findViewById(R.id.webView);

		// WebView共通設定呼び出し．
		setupWebView(webView, this);

		// 戻るボタン
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 履歴をもとに戻る
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});

		// 次へボタン
		nextButton = findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 履歴をもとに進む
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});

		// ブラウザボタン
		findViewById(R.id.blowserButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog offers to open the page currently shown in the device browser.
				showOpenBrowserDialog(getString(R.string.NI0001));
			}
		});

		// 再読み込みボタン
		findViewById(R.id.reloadButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});

		// 閉じるボタン
		findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With FIRST_ACTIVITY, the caller receives RESULT_OK with FINISH_ACTIVITY_CODE
				// 10000 and there is no close animation; otherwise the activity finishes with the
				// animation.
				if (getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
					Intent intent = new Intent();
					intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					finish();
					applyCloseAnimation();
				}
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			handleIntent(intent);
		}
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

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, from the permission callback and the back key,
		// see the newest intent.
		setIntent(intent);
		if (intent != null) {
			handleIntent(intent);
		}
	}

	/**
	 * カメラの利用許可を確認する
	 * @return true:利用許可
	 */
	private boolean hasCameraPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.CAMERA);

        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * カメラの利用許可を確認をする
	 * カメラの利用を許可していない場合、確認画面を表示する
	 */
	private void requestCameraPermission() {
        // If the user has already refused once, the NI0009 explanation dialog comes first and its
        // button makes the request. Otherwise the request is made at once with code 90.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

			// Show an explanation to the user *asynchronously* -- don't block
			// this thread waiting for the user's response! After the user
			// sees the explanation, try again to request the permission.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCameraPermissionDialog();
				}
			});

		} else {

			// Camera permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                90);
		}
	}

	/**
	 * カメラ利用結果確認コールバックメソッド
	 *
	 * @param requestCode
	 *            リクエストコード
	 * @param permissions
	 *            権限リスト
	 * @param grantResults
	 *            権限毎の結果コード
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 90:
				// If request is cancelled, the result arrays are empty.

				// カメラ許可
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() カメラを許可");

				// カメラ許可しない
				} else {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() カメラを許可しない");
				}
				break;
		}

		// The camera answer does not block loading. The URL is read again from the current intent,
		// preferring EXTRA_RETURN_RESULT over "URL".
		Intent intent = getIntent();

		// 検索バーからの場合
		String url = intent.getStringExtra(Intent.EXTRA_RETURN_RESULT);

		// URLを取得できなかった場合はURLパラメータから読み込む
		if (url == null) {
			url = intent.getStringExtra("URL");

		}

		// A URL outside the app's allowed set leaves the activity instead of loading.
		if (openBrowserIfNotAppUrl(url)) {
			return;
		}

		webView.loadUrl(url, AppSettings.getRequestHeaders(this,url));

	}

	protected void showCameraPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.NI0009);
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// カメラの利用許可を確認をする
				ActivityCompat.requestPermissions(ShowUActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    90);
			}
		});

		Dialog dialog = builder.create();
		registerDialog(dialog);
		dialog.show();
	}

	/**
	 * インテントを処理する
	 * @param intent インテント
	 */
	private void handleIntent(Intent intent) {

		// WebViewが未取得の場合はここで取得する
		if (webView == null) {
			// onCreate normally assigns webView before calling here; this covers a call that
			// arrives while it is still null.
			webView = findViewById(R.id.webView);

			// WebView共通設定呼び出し
			setupWebView(webView, this);
		}

		String url;
		// Web検索の場合
		if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())
			&& intent.hasExtra(Intent.EXTRA_RETURN_RESULT)) {
			// This is the web-search path; the result URL is checked against the allowed set
			// before anything else.
			url = intent.getStringExtra(Intent.EXTRA_RETURN_RESULT);
			AppLogger.log("TAPPS", "カッテミル検索URL = " + url);

			// A disallowed search URL finishes the activity and opens in the device browser.
			if (!TlscUtil.isAllowedUrl(url, getApplicationContext())) {
				// アプリを閉じる
				finish();

				Uri webpage = Uri.parse(url);

				// 端末内のブラウザを起動
				AppLogger.log("TAPPS", "ブラウザ起動");
				Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
				startActivity(browser);
				return;
			}
			// 検索キーワード設定済みの場合
			final Uri searchUri = Uri.parse(url);
            // An allowed URL stays in the app only if its first path segment is "search" and its
            // whole query is exactly "searchfrom=clip". For example, /search?searchfrom=clip
            // stays, while /search?searchfrom=clip&q=a goes to the browser because the query
            // differs.
            if (searchUri.getPathSegments().isEmpty() || !"search".equals(searchUri.getPathSegments().get(0)) || !"searchfrom=clip".equals(searchUri.getQuery())) {
                finish();
				// 端末内のブラウザを起動
				AppLogger.log("TAPPS", "ブラウザ起動");
				Intent browser = new Intent(Intent.ACTION_VIEW, searchUri);
				startActivity(browser);
				return;
			}

		} else {
			url = intent.getStringExtra("URL");
			if (openBrowserIfNotAppUrl(url)) {
				return;
			}
		}

		// Loading waits for camera permission; when it is missing, the load happens in
		// onRequestPermissionsResult instead.
		if (hasCameraPermission()){
			webView.loadUrl(url, AppSettings.getRequestHeaders(this,url));

		} else{
			// カメラの利用許可を確認をする
			requestCameraPermission();
		}
	}

	/**
	 * アプリ用URLでない場合は端末内のブラウザで開き、アプリを閉じる
	 * @param url 対象URL
	 * @return true:ブラウザで開いた
	 */
	private boolean openBrowserIfNotAppUrl(String url) {
		// Returns false for a null or allowed URL so the caller continues. Otherwise it finishes,
		// starts ACTION_VIEW and returns true so the caller stops.
		if (url == null || TlscUtil.isAllowedUrl(url, getApplicationContext())) {
			return false;
		}
		// アプリを閉じる
		finish();

		// 端末内のブラウザを起動
		AppLogger.log("TAPPS", "ブラウザ起動");
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browser);
		return true;
	}

	/**
	 * ページ読み込み時の処理
	 *
	 * @param webView WebView
	 * @param url   表示中のURL
	 */
	@Override
	public void onPageLoaded(WebView webView, String url) {
		//戻るボタンの制御
		if (webView.canGoBack()) {
			backButton.setEnabled(true);
		} else {
			backButton.setEnabled(false);
		}

		//次へボタンの制御
		if (webView.canGoForward()) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}

	}

	/**
	 * ブラウザ起動ダイアログを表示する
	 * @param message 表示する文言
	 */
	protected void showOpenBrowserDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// No page loaded yet: nothing to open
				if (webView.getUrl() == null) {
					return;
				}

				// 端末内のブラウザを起動
				AppLogger.log("TAPPS", "ブラウザ起動");

				// Opens the page currently shown, which may differ from the URL the activity was
				// started with.
				Uri webpage = Uri.parse(webView.getUrl());

				Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
				startActivity(browser);
			}
		});

		builder.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// なにもしない
			}
		});

        Dialog dialog = builder.create();
        registerDialog(dialog);
        dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.log("TAPPS", "onKeyDown");

		// The back key walks WebView history first and returns false to skip the default handling.
		// With no history and FIRST_ACTIVITY it finishes with the 10000 result. Otherwise it
		// finishes with the close animation and passes the key to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent;
			// Activityを終了していいかどうか
			if (webView.canGoBack()) {
				webView.goBack();
				return false;
			} else if ((intent = getIntent()).getBooleanExtra("FIRST_ACTIVITY", false)) {
				intent = new Intent();
				intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
				setResult(RESULT_OK, intent);
				finish();
				return false;
			} else {
				finish();
				applyCloseAnimation();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		destroyWebView(webView);

		super.onDestroy();
	}	
}

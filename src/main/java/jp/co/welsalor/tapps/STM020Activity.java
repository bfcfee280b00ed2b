/*
 * Shows the page named by the Intent's URL extra in a WebView with back, forward, reload, close
 * and open-in-browser buttons, and asks for the camera permission before loading when the URL's
 * host is one of two fixed hosts. onCreate wires the buttons, then either loads at once or calls
 * requestCameraPermission, which goes to the system request directly or first through
 * showCameraPermissionDialog. onRequestPermissionsResult then loads the same URL whatever the
 * answer. onPageLoaded, reached through the PageLoadListener given to setupWebView, keeps the back
 * and forward buttons in step with the WebView history.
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

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.co.welsalor.tapps.listener.PageLoadListener;

/**
 * 指定URLをWebViewで表示する画面 (カメラ権限チェックあり)
 */
public class STM020Activity extends BaseActivity implements PageLoadListener {

	/**
	 * Created in onCreate and shared by the button handlers, onPageLoaded,
	 * onRequestPermissionsResult, the browser dialog and onKeyDown; destroyWebView releases it in
	 * onDestroy.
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

		setContentView(R.layout.activity_stm020);

		// WebView表示
		webView = (WebView) findViewById(R.id.webView);
		// Passing this registers the activity as the PageLoadListener, so onPageLoaded updates
		// backButton and nextButton after loads; both fields are assigned below, before this
		// screen starts any load.
		setupWebView(webView, this);

		// 戻るボタン
		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard makes a click a no-op when there is no history, even before
				// onPageLoaded has set the enabled state.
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
				// The click only opens the confirmation dialog; the browser is started from the
				// dialog's Yes button.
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

		// リクエストURL
		String url = getIntent().getStringExtra("URL");

		// The host alone decides whether the camera check runs; path and query play no part.
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		// The literals are on the left of equals, so a URL with no host (getHost returns null)
		// counts as not a camera host and is loaded without any permission check.
		boolean isCameraHost = ("stg.app.service.example".equals(host) || "app.service.example".equals(host));

		// 対象ホストの場合のみカメラ権限を確認する
		if (isCameraHost) {
			// カメラ権限チェック
			if (hasCameraPermission()) {
				// カメラの許可あり
				webView.loadUrl(url, AppSettings.getRequestHeaders(this, url));

			} else {
				// カメラの許可なし
				requestCameraPermission();
			}

		} else {
			// カメラ権限チェックなしで読み込む
			webView.loadUrl(url, AppSettings.getRequestHeaders(this, url));
		}


	}


	@Override
	protected void onResume() {
		super.onResume();

		// SessionTracker.resume and pause bracket the time this screen is in the foreground.
		SessionTracker.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SessionTracker.pause();
	}

	@Override
	public void onPageLoaded(WebView view, String url) {

		// Each button is enabled exactly when the WebView can move that way; on the first page
		// with no history both end up disabled.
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

	// ------------------------------------
	// ▽カメラの権限関連
	// ------------------------------------
	
	// カメラのリクエストコード
	public static final int REQUEST_CODE_CAMERA = 20;
	
	/**
	 * カメラの権限があるか
	 * 
	 * @return 許可されていれば true
	 */
	private boolean hasCameraPermission() {
		
		// Used only for the camera hosts; a true result lets onCreate load the page at once with
		// no request.
		return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * カメラのリクエスト
	 */
	private void requestCameraPermission() {
		
		// True when the user has refused before and the system suggests an explanation; then the
		// dialog shows the NI0009 message before making the same request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
			// runOnUiThread runs the block immediately when already on the UI thread, as it is
			// when called from onCreate.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCameraPermissionDialog();
				}
			});
			
		} else {
			// The answer comes back through onRequestPermissionsResult under REQUEST_CODE_CAMERA,
			// which is where the page gets loaded.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					REQUEST_CODE_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only REQUEST_CODE_CAMERA is logged; the load below runs for any request code, and an
		// empty grantResults, as when the request is interrupted, is logged as not granted.
		switch (requestCode) {
			// カメラ
			case REQUEST_CODE_CAMERA:
				// 許可された
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() カメラを許可");

				} else {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() カメラを許可しない");
				}
				break;
		}

		// 許可の有無に関わらずページを読み込む
		String url = getIntent().getStringExtra("URL");
		// For a camera host without the permission, this is the first and only load of the page in
		// this screen.
		webView.loadUrl(url, AppSettings.getRequestHeaders(this, url));
	}

	/**
	 * カメラのダイアログ
	 */
	protected void showCameraPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.NI0009);
		// Not cancelable and with only a positive button, so the user can leave the dialog only by
		// going on to the system permission request.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ActivityCompat.requestPermissions(STM020Activity.this,
						new String[]{Manifest.permission.CAMERA},
						REQUEST_CODE_CAMERA);
			}
		});
		Dialog dialog = builder.create();
		registerDialog(dialog);
		dialog.show();
	}

	// ------------------------------------
	// △カメラの権限関連
	// ------------------------------------

	
	/**
	 * ブラウザ起動の選択ダイアログ
	 * 
	 * @param content
	 *            メッセージ内容
	 */
	protected void showBrowserDialog(String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// No page loaded yet: nothing to open
				if (webView.getUrl() == null) {
					return;
				}
				AppLogger.log("TAPPS", "ブラウザ起動");
				// getUrl gives the page currently displayed, which after in-page navigation
				// differs from the URL extra; ACTION_VIEW lets the system pick an app to open it.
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

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.log("TAPPS", "onKeyDown");
		// Back first walks the WebView history; the screen closes only when there is none left.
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

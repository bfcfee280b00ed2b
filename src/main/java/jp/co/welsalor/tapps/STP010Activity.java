/*
 * Loads the "URL" extra into a WebView that has menu and reload buttons. On the first display
 * (PUSH_FLG still empty), when the ppsdk_use_flg resource is set, it turns on PPSDK notifications,
 * registers a profile for a logged-in user and handles fine-location permission. On that first run
 * the initial load is put off until permission is already held, the permission answer arrives, or
 * the Bluetooth dialog is acknowledged. Each of these paths ends in the same loadUrl call with
 * AppSettings headers. The default preferences carry PUSH_FLG, TLSC, LOGIN_FLG, PPSDK_FLG and
 * LOCATION_INFO_FLG.
 */
package jp.co.welsalor.tapps;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.tracker.session.SessionTracker;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.co.welsalor.tapps.util.Converter;
import jp.co.welsalor.tapps.common.GAManager;
import jp.co.welsalor.tapps.listener.BooleanCallback;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;

/**
 * メインクラス
 */
public class STP010Activity extends BaseActivity {
	/** WebView */
	private WebView webView;

	/** メニューボタン */
	private Button menuButton;
	/** 再読み込みボタン */
	private Button reloadButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stp010);

		ProgressBar progressBar = findViewById(R.id.progressBar);
		setProgressBar(progressBar);

		// WebViewを取得
		webView = findViewById(R.id.webView);

		// WebView共通設定呼び出し
		setupWebView(webView);

		String url = getIntent().getStringExtra("URL");

		// メニューボタンを取得
		menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the current page's JavaScript function changeLeftMenu rather than opening a
				// native menu.
				webView.loadUrl("javascript:changeLeftMenu();");
				GAManager.trackEvent(STP010Activity.this, "top", "button_click", "menu");
			}
		});

		// 再読み込みボタンを取得
		reloadButton = findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's enabled state comes from checkStatus's return value. The callback
				// always re-enables it and reloads the current URL with headers only when
				// isSuccess is true.
				reloadButton.setEnabled(
					checkStatus(false, new BooleanCallback() {
						@Override
						public void onResult(Boolean isSuccess) {
							if (isSuccess) {
								webView.loadUrl(webView.getUrl(), AppSettings.getRequestHeaders(STP010Activity.this,webView.getUrl()));
							}
							reloadButton.setEnabled(true);
						}
					}));

				GAManager.trackEvent(STP010Activity.this, "top", "button_click", "reload_button");
			}
		});

		// 画面表示時にプッシュ通知の設定を済ませる
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// This block writes PUSH_FLG as "0", so it runs only while the flag is still empty, which
		// is the first display.
		if ("".equals(sharedPreferences.getString("PUSH_FLG", ""))) {
			if (getResources().getBoolean(R.bool.ppsdk_use_flg) == true) {
				// PPSDKの利用
				String tlsc;
				// プッシュ通知のステータスを設定(1回目)
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("PUSH_FLG", "0");

				// 通知をONにする
				PPSettingsManager.setIsActiveNotification(getApplicationContext(), true);
				AppLogger.log("STP010Activity", "PUSH通知：ON");


				tlsc = sharedPreferences.getString("TLSC", "");
				// The profile value is derived from the stored TLSC only when LOGIN_FLG is true
				// and TLSC is non-empty. PPSDK_FLG is set only if a profile already exists or
				// registerProfile returns true.
				if ( sharedPreferences.getBoolean("LOGIN_FLG",false) && !tlsc.isEmpty()) {
					// プロファイルID設定
					String strProfileID = Converter.toProfileId(tlsc);
					PPSettingsManager.setAppValue(getApplicationContext(), strProfileID);
					boolean ret = AppSettings.hasProfile(getApplicationContext());
					if (ret == false) {
						ret = AppSettings.registerProfile(getApplicationContext(), strProfileID);
					}
					if (ret) {
						editor.putBoolean("PPSDK_FLG", true);
					}
				}

				// PUSH_FLG and PPSDK_FLG are saved before the permission branch, so they persist
				// even when loading waits for the permission answer.
				editor.apply();
				if (hasLocationPermission()) {
					editor.putBoolean("LOCATION_INFO_FLG", true);
					editor.apply();

					// ジオフェンス測定を開始
					PPSDKManager.startGeofenceMonitoring(getApplicationContext());

					if (AppSettings.isBeaconSupported()) {
						// ビーコン測定を開始
						PPSDKManager.startBeaconDetection(getApplicationContext());
					}
					// When beacons are supported but Bluetooth is off, the dialog is shown and
					// loading is left to its button.
					if (AppSettings.isBeaconSupported() && !AppSettings.isBluetoothEnabled()) {
						showBluetoothDialog();
					} else {
						webView.loadUrl(url, AppSettings.getRequestHeaders(this,url));
					}

				} else {

					// 位置情報の利用許可を確認をする
					requestLocationPermission();
				}

			} else {
				webView.loadUrl(url, AppSettings.getRequestHeaders(this,url));
			}

		} else {
			webView.loadUrl(url, AppSettings.getRequestHeaders(this,url));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GAManager.trackScreen(this, "/login_top/");

		// checkStatus(true, null) runs on every resume while isStatusChecked returns false.
		if (!isStatusChecked()) {
			checkStatus(true, null);
		}
		SessionTracker.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionTracker.pause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 9010 shows the NE0010 message whatever the result code; every other code
		// goes to super.
		if (requestCode == 9010) {
			showMessage(getString(R.string.NE0010));

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		destroyWebView(webView);

		super.onDestroy();
	}

	/**
	 * 位置情報の利用許可を確認する
	 * @return true:利用許可
	 */
	private boolean hasLocationPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_FINE_LOCATION);

        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * 位置情報の利用許可を要求する
	 */
	private void requestLocationPermission() {
		// Request code 90 is the one matched in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            90);
	}

	/**
	 * 位置情報利用結果確認コールバックメソッド
	 *
	 * @param requestCode  リクエストコード
	 * @param permissions 権限リスト
	 * @param grantResults 権限毎の結果コード
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		switch (requestCode) {
			case 90:
				// If request is cancelled, the result arrays are empty.

				// 位置情報許可
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() 位置情報を許可");
					editor.putBoolean("LOCATION_INFO_FLG", true);
					editor.apply();

					// ジオフェンス測定を開始
					PPSDKManager.startGeofenceMonitoring(getApplicationContext());

					if (AppSettings.isBeaconSupported()) {
						// ビーコン測定を開始
						PPSDKManager.startBeaconDetection(getApplicationContext());
					}

				// 位置情報許可しない
				} else {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() 位置情報を許可しない");

					editor.putBoolean("LOCATION_INFO_FLG", false);
					editor.apply();
				}

				break;
			default:
				break;
		}

		// Runs for every request code, so any permission answer ends in either the Bluetooth
		// dialog or the page load.
		if (AppSettings.isBeaconSupported() && !AppSettings.isBluetoothEnabled()) {
			showBluetoothDialog();
		} else {
			String url = getIntent().getStringExtra("URL");
			webView.loadUrl(url, AppSettings.getRequestHeaders(this,url));
		}
	}

	/**
	 * Show dialog for bluetooth intent and setting.
	 */
	private void showBluetoothDialog() {
		ViewGroup rootView = (ViewGroup) getLayoutInflater()
				.inflate(R.layout.dialog_bluetooth, null);
		Button sureButton = rootView.findViewById(R.id.sureButton);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the sure button, which loads the page, is the only
		// way out of it.
		builder.setCancelable(false);
		builder.setView(rootView);
		final Dialog dialog = builder.create();

		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.log("TAPPS","了解");
				String url = getIntent().getStringExtra("URL");
				webView.loadUrl(url, AppSettings.getRequestHeaders(STP010Activity.this,url));
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}

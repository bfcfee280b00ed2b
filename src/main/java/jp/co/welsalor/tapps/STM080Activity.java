/*
 * Shows the page named by the "URL" extra in a WebView, with back, forward, settings, reload and
 * close buttons. While the page being shown starts with the mbTcardBcdUrl string resource, the
 * window's screen brightness is raised to full. onCreate records the window's starting brightness
 * once in savedBrightness. Every history move, from the toolbar buttons or the hardware back key,
 * first looks up the target entry with getHistoryUrl and switches brightness before calling goBack
 * or goForward. onPageLoaded, reached through the listener given to setupWebView, keeps the back
 * and forward buttons in step with history and persists cookies. The nested bottom sheet edits the
 * shared PRIORITY_MOBILE_T_CARD_FLG preference.
 */
package jp.co.welsalor.tapps;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.Map;

import com.tracker.session.SessionTracker;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.co.welsalor.tapps.util.TCardHelper;
import jp.co.welsalor.tapps.common.GAManager;
import jp.co.welsalor.tapps.listener.PageLoadListener;

/**
 * モバイルTカード画面
 */
public class STM080Activity extends BaseActivity implements PageLoadListener {
	/**
	 * Set in onCreate and released in onDestroy; every button, history lookup and card check reads
	 * this one instance.
	 */
	private WebView webView;

	/** 戻るボタン */
	private Button backButton;
	/** 次へボタン */
	private Button nextButton;
	/** 再読み込みボタン */
	private Button reloadButton;
	/** 閉じるボタン */
	private Button closeButton;

	/** 元のスクリーン輝度設定値を保持 */
	private Float savedBrightness = null;

	/** TカードHelper */
	private TCardHelper tcardHelper = null;
	/** 自身の参照 */
	private STM080Activity activity = this;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stm080);

		// WebViewを取得
		webView = findViewById(R.id.webView);

		// WebView共通設定呼び出し．
		setupWebView(webView, this);

		// The starting brightness is captured before setFullBrightness overwrites it, so
		// restoreBrightness can return the window to what it had on entry; the null check keeps
		// the first captured value.
		if (savedBrightness == null) {
			// 起動時のスクリーン輝度設定値を保持
			savedBrightness = getWindow().getAttributes().screenBrightness;
		}

		// 輝度を最大に変更
		setFullBrightness();

		// Kept final because the close button's listener reads FIRST_ACTIVITY from it later.
		final Intent intent = getIntent();
		final String url = intent.getStringExtra("URL");

		// The AppSettings headers for this URL go only with this first load; later reload, goBack
		// and goForward calls pass no headers.
		final Map<String, String> extraHeaders = AppSettings.getRequestHeaders(this, url);
		webView.loadUrl(url, extraHeaders);

		// 戻るボタン
		backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing without history. The previous entry's URL decides the brightness
				// before the move: full if it starts with the card URL, otherwise the saved value.
				if (webView.canGoBack()) {
					// 1つ前の履歴URLを取得
					String url = getHistoryUrl(-1);

					// Tカードのページに遷移する場合
					if (isTCardUrl(url)) {
						setFullBrightness();
					} else {
						// 輝度を変更
						restoreBrightness();
					}

					// 履歴をもとに戻る
					webView.goBack();
				}

			}
		});

		// 次へボタン
		nextButton = findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the back button using the next history entry (offset +1) to choose
				// brightness before goForward.
				if (webView.canGoForward()) {
					// 1つ先の履歴URLを取得
					String url = getHistoryUrl(1);

					// Tカードのページに遷移する場合
					if (isTCardUrl(url)) {
						setFullBrightness();
					} else {
						// 輝度を変更
						restoreBrightness();
					}

					// 履歴をもとに進む
					webView.goForward();
				}

			}
		});

		// 設定
		findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final BottomSheetDialogFragment modal = new SettingsDialogFragment();
				modal.show(getSupportFragmentManager(), modal.getTag());
			}
		});

		// 再読み込みボタン
		reloadButton = findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// On a card page, reload goes through openMobileTCard and leaves brightness at
				// full. Any other page gets the saved brightness back and a plain reload.
				String currentUrl = webView.getUrl();
				if (isTCardUrl(currentUrl)) {
					openMobileTCard();
				} else {
					// 輝度を変更
					restoreBrightness();

					// 再読み込み
					webView.reload();
				}

			}
		});

		// 閉じるボタン
		closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GAManager.trackEvent(activity, "mobile_TCard", "button_click", "close_button");

				// When launched with FIRST_ACTIVITY true, the caller receives RESULT_OK with
				// FINISH_ACTIVITY_CODE 10000. The close animation runs in both cases here.
				if (intent.getBooleanExtra("FIRST_ACTIVITY", false)) {
					Intent intent = new Intent();
					intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
					setResult(RESULT_OK, intent);
				}
				finish();
				applyCloseAnimation();
			}
		});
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

	/**
	 * ページ読み込み完了時処理
	 * @param  webView WebView
	 * @param  url     遷移先URL
	 */
	@Override
	public void onPageLoaded(WebView webView, String url) {

		// 戻るボタンの制御
		if (webView.canGoBack()) {
			backButton.setEnabled(true);
		} else {
			backButton.setEnabled(false);
		}

		// 次へボタンの制御
		if (webView.canGoForward()) {
			nextButton.setEnabled(true);
		} else {
			nextButton.setEnabled(false);
		}

        // Cookies are persisted after every load: flush on API 21 and later, CookieSyncManager on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager.getInstance().startSync();
			CookieSyncManager.getInstance().stopSync();
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.log("TAPPS", "onKeyDown");

		// The back key walks WebView history first and returns false so the default back handling
		// is skipped. With no history and FIRST_ACTIVITY it finishes with the 10000 result and no
		// animation. Otherwise it finishes with the close animation and still passes the key to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent intent;
			if (webView.canGoBack()) {
				// Tカードのページに遷移する場合
				if (isTCardUrl(getHistoryUrl(-1))) {
					setFullBrightness();
				} else {
					// 輝度を変更
					restoreBrightness();
				}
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
		// The WebView is handed to destroyWebView before super.onDestroy runs.
		destroyWebView(webView);

		super.onDestroy();
	}

	/**
	 * モバイルTカードを表示する
	 */
	private void openMobileTCard() {
		// The helper is created on the first reload of a card page and reused after that.
		if (null == tcardHelper) {
			tcardHelper = new TCardHelper();
		}
		tcardHelper.open(activity, webView);
	}

	/**
	 * Tカード用URLか.
	 * @param  url 対象URL
	 * @return true:Tカード用URL
	 */
	private boolean isTCardUrl(final String url) {

		boolean rc = false;

		// Tカード用URL
		final String tcardUrl = getString(R.string.mbTcardBcdUrl);

		// Only a prefix match counts: with tcardUrl "X", the url "Xy" gives idx 0 and true, while
		// "yX" gives idx 1 and false.
		int idx = url.indexOf(tcardUrl);
		if (idx == 0) {
			rc = true;
		}

		return rc;
	}


	/**
	 * 設定モーダルダイアログ
	 */
	public static class SettingsDialogFragment extends BottomSheetDialogFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@SuppressLint("RestrictedApi")
		@Override
		public void setupDialog(final Dialog dialog, int style) {
			super.setupDialog(dialog, style);
			View contentView = View.inflate(getContext(), R.layout.dialog_modal_mobile_t_card, null);
			dialog.setContentView(contentView);

			// The behavior of the sheet's parent container, kept so its state callback can be
			// hooked below.
			final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();

			// 閉じるボタンでダイアログを非表示に
			contentView.findViewById(R.id.btn_down).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			Switch switchView = contentView.findViewById(R.id.mobile_t_card_switch);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The switch starts from the stored flag, default false. The listener is attached
			// after setChecked, so setting the initial value writes nothing and sends no tracking
			// event.
			switchView.setChecked(sharedPreferences.getBoolean("PRIORITY_MOBILE_T_CARD_FLG", false));
			switchView.setOnCheckedChangeListener(new MobileTCardSwitchListener());

			// The callback is attached only when the parent really uses a BottomSheetBehavior.
			if (behavior instanceof BottomSheetBehavior) {
				((BottomSheetBehavior) behavior).setBottomSheetCallback(sheetCallback);
			}
		}

		private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {
				// When the sheet is swiped fully hidden, the fragment is dismissed, the same as
				// the close button.
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					dismiss();
				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {
            }
		};

		/**
		 * モバイルTカード優先利用スイッチリスナー
		 */
		private class MobileTCardSwitchListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

				// Every toggle sends a tracking event and writes the flag; apply commits it
				// asynchronously.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsDialogFragment.this.getActivity()).edit();
				if (isChecked) {
					// 設定を書き込む(ON)
					GAManager.trackEvent(SettingsDialogFragment.this.getActivity(), "mobile_TCard", "button_click", "mobile_TCard_setting_on");
					editor.putBoolean("PRIORITY_MOBILE_T_CARD_FLG", true);
				} else {
					// 設定を書き込む(OFF)
					GAManager.trackEvent(SettingsDialogFragment.this.getActivity(), "mobile_TCard", "button_click", "mobile_TCard_setting_off");
					editor.putBoolean("PRIORITY_MOBILE_T_CARD_FLG", false);
				}
				editor.apply();
			}
		}
	}


	/**
	 * スクリーンの輝度を最大にする
	 * 
	 * 元のscreenBrightnessの設定値を保持して最大値に設定します。
	 * 
	 */
	public void setFullBrightness()
	{
		// 1.0f is full brightness. The saved value is filled here only if onCreate has not already
		// captured it.
		WindowManager.LayoutParams attr = getWindow().getAttributes();

		// 起動時のスクリーン輝度設定値を保持(念のため)
		if (savedBrightness == null) {
			savedBrightness = attr.screenBrightness;
		}

		// 輝度最大値を設定
		attr.screenBrightness = 1.0f;
		getWindow().setAttributes(attr);
	}

	/**
	 * スクリーンの輝度を保持していた値に戻す
	 * 
	 */
	public void restoreBrightness()
	{
		// Does nothing if no brightness was saved. The saved value may be
		// BRIGHTNESS_OVERRIDE_NONE, in which case brightness is handed back to the system setting.
		if (savedBrightness != null) {
			WindowManager.LayoutParams attr = getWindow().getAttributes();

			// 保持していた値に戻す
			attr.screenBrightness = savedBrightness;
			getWindow().setAttributes(attr);
		}
	}


	/**
	 * 現在のページから指定した位置にある履歴のURLを取得する
	 * @param  index 現在の履歴インデックスからの相対位置
	 * @return 指定位置の履歴URL
	 */
	private String getHistoryUrl(int index)
	{
		final WebBackForwardList historyList = webView.copyBackForwardList();
		// The index is relative to the current entry: -1 is the previous page and +1 the next.
		// Callers check canGoBack or canGoForward first, so the entry exists.
		return historyList.getItemAtIndex(historyList.getCurrentIndex() + index).getUrl();
	}

}

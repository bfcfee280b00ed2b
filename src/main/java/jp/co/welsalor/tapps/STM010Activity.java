/*
 * Loads the page named by the URL intent extra into a WebView prepared by setupWebView, sending
 * request headers that AppSettings builds for that URL. The back, forward and reload buttons act
 * on the WebView. After each load, onPageLoaded from PageLoadListener enables back and forward to
 * match the history. The close button and the back key share one exit rule: a screen opened with
 * FIRST_ACTIVITY returns RESULT_OK with FINISH_ACTIVITY_CODE 10000, and any other screen just
 * finishes with the close animation.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.tracker.session.SessionTracker;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.listener.PageLoadListener;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;

public class STM010Activity extends BaseActivity implements PageLoadListener {
	
	private WebView webView;
	
	private Button backButton;
	
	private Button nextButton;
	
	private Button reloadButton;
	
	private Button closeButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stm010);
		
		webView = (WebView) findViewById(R.id.webView);
		
		setupWebView(webView, this);
		
		String productFilterUrl = getIntent().getStringExtra("URL");
		webView.loadUrl(productFilterUrl, AppSettings.getRequestHeaders(this, productFilterUrl));
		
		backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The buttons' enabled state is refreshed only in onPageLoaded, so the history
				// is checked again here.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		
		reloadButton = (Button) findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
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
	public void onPageLoaded(WebView view, String url) {
		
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
		
		final String TAG = "TAPPS";
		AppLogger.log(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The back key walks the web history first and returns false to keep the activity
			// open. Only when there is no history left does it close the screen.
			if (webView.canGoBack()) {
				webView.goBack();
				return false;
			} else {
				if(getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
					Intent intent = new Intent();
					intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
					setResult(RESULT_OK, intent);
					finish();
					return false;
				} else {
					finish();
					applyCloseAnimation();
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {

		// The WebView is passed to destroyWebView before super.onDestroy runs.
		destroyWebView(webView);

		super.onDestroy();
	}
	
	
}

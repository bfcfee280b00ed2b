/*
 * Fills three text views once in onCreate and closes on either the close button or the back key,
 * both using applyCloseAnimation. Each resume reports the screen to GAManager, and SessionTracker
 * follows resume and pause.
 */
package jp.co.welsalor.tapps;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tracker.session.SessionTracker;

import app.util.TlscUtil;
import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.common.GAManager;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;

		
/**
 * Version information screen, showing the app name, the version from TlscUtil and the licence
 * text.
 */
public class SOT020Activity extends BaseActivity {

	private Button closeButton;
	
	private TextView appNameText;
	private TextView versionText;
	private TextView licenceText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// super.onCreate runs before the layout is set.
		setContentView(R.layout.activity_sot020);
		
		closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				applyCloseAnimation();
			}
		});
		
		appNameText = (TextView) findViewById(R.id.appNameText);
		appNameText.setText(getString(R.string.app_disp_name));
		
		versionText = (TextView) findViewById(R.id.versionText);
			
		versionText.setText(TlscUtil.getAppVersion(SOT020Activity.this));

		
		licenceText = (TextView) findViewById(R.id.licenceText);
		licenceText.setText(getString(R.string.opensorce_licence));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GAManager.trackScreen(this, "/ver_info/");
		
		// Called on every resume, mirrored by SessionTracker.pause() on every pause.
		SessionTracker.resume();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SessionTracker.pause();	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		final String TAG = "TAPPS";
		AppLogger.log(TAG, "onKeyDown");
		// finish() runs first, and the key still goes on to super.onKeyDown, whose result is
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			finish();
			applyCloseAnimation();
		}

		return super.onKeyDown(keyCode, event);
	}
	
}

package jp.co.welsalor.tapps;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welsalor.Tsite.R;
import jp.co.welsalor.tapps.common.GAManager;
import jp.co.welsalor.tapps.util.AppLogger;
import jp.co.welsalor.tapps.util.AppSettings;
import jp.evvetro.android.PPSDKManager;
import jp.evvetro.android.PPSettingsManager;
import jp.zendelia.km.android.kmsdk.KmSdk;

/**
 * Settings screen for push, location, Bluetooth, the KmSdk service and the start-up display mode.
 * Each switch keeps its state in the default SharedPreferences.
 */
public class SOT010Activity extends BaseActivity {

	private Switch locationSwitch;
	
	private Switch kattemiruSwitch;
	
	private KmSdk kmSdk;

	/** The API 26 overlay-permission poll; cancelled at destroy. */
	private CountDownTimer overlayTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_sot010);
		
		// The two literals never match, so env is always "env_product". initClipService builds
		// its KmSdk the same way.
		String env = "tpoint".equals("tpoint_stg") ? "env_staging" : "env_product";
		kmSdk = new KmSdk(
				this,
				getPackageName(),
				false,
				ShowUActivity.class.getName(),
				env,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				SOT010Activity.class.getName(),
				getResources().getIdentifier("lp_ic_alpha_only", "mipmap", getPackageName()));

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent);
		// Returning true consumes every long press on the root layout.
		parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});

		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When opened with FIRST_ACTIVITY, the screen hands back FINISH_ACTIVITY_CODE
				// 10000 with RESULT_OK and closes without the close animation. onKeyDown does the
				// same for Back.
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

		Switch pushSwitch			= (Switch) findViewById(R.id.pushSwitch);
		locationSwitch		= (Switch) findViewById(R.id.locationSwitch);
		Switch bleSwitch			= (Switch) findViewById(R.id.bluetoothSwitch);
		
		TextView bleLbl    = (TextView) findViewById(R.id.bluetoothText);
		LinearLayout bleLayout   = (LinearLayout) findViewById(R.id.bluetoothLayout);
		LinearLayout bleLineLayout   = (LinearLayout) findViewById(R.id.bluetoothLineLayout);		
		
		LinearLayout kattemiruLayout   = (LinearLayout) findViewById(R.id.kattemiruLayout);
		LinearLayout kattemiruLineLayout = (LinearLayout) findViewById(R.id.kattemiruLineLayout);
		kattemiruSwitch = (Switch) findViewById(R.id.kattemiruSwitch);
		
		
		Button displayModeButton = (Button) findViewById(R.id.btn_display_mode);
		displayModeText = (TextView) findViewById(R.id.display_mode_value);
		
		if (!AppSettings.isBeaconSupported()) {
			bleLbl.setVisibility(View.GONE);
			bleLayout.setVisibility(View.GONE);
			bleLineLayout.setVisibility(View.GONE);
		}
		
		if (!kmSdk.isAvailable()) {
			kattemiruLayout.setVisibility(View.GONE);
			kattemiruLineLayout.setVisibility(View.GONE);
			kattemiruSwitch.setVisibility(View.GONE);
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// PUSH_FLG is a string: "0" means on. A missing key reads as "" and counts as off.
		String is_push_notifications_enabled = pref.getString("PUSH_FLG", "");
		boolean is_location_info = pref.getBoolean("LOCATION_INFO_FLG", false);
		boolean isEditMode = pref.getBoolean("PRIORITY_MOBILE_T_CARD_FLG", false);
		
		if (is_push_notifications_enabled.equals("0")) {
			
			pushSwitch.setChecked(true);
			locationSwitch.setEnabled(true);
			
			locationSwitch.setChecked(is_location_info);
			
		} else {
			
			pushSwitch.setChecked(false);
			// With push off, the location switch is disabled but still shows the stored flag.
			locationSwitch.setEnabled(false);
			
			locationSwitch.setChecked(is_location_info);
		}

		if (isEditMode) {
			
			displayModeText.setText(getString(R.string.msg_mobile_t_card));
		} else {
			
			displayModeText.setText(getString(R.string.msg_top));
		}

		bleSwitch.setChecked( AppSettings.isBluetoothEnabled());
		
		// Listeners are attached only after the saved state is applied, so restoring it fires no
		// handlers.
		pushSwitch.setOnCheckedChangeListener(new PushSwitchListener());

		locationSwitch.setOnCheckedChangeListener(new LocationSwitchListener());
		
		bleSwitch.setOnCheckedChangeListener(new BleSwitchListener());
		
		displayModeButton.setOnClickListener(new ModeChoiceListener());

		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GAManager.trackScreen(this, "/setting/");		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}		

	@Override
	protected void onDestroy() {
		if (overlayTimer != null) {
			overlayTimer.cancel();
		}
		super.onDestroy();
	}
	
	private void updateKattemiruSwitch(final boolean isChecked){
		// Timer callbacks and switch listeners both call this, so the work is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// The listener is detached so setChecked does not re-enter
				// KattemiruSwitchListener, which calls back here.
				kattemiruSwitch.setOnCheckedChangeListener(null);
				kattemiruSwitch.setChecked(isChecked);
				kattemiruSwitch.setOnCheckedChangeListener(new KattemiruSwitchListener());
				
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SOT010Activity.this);
				SharedPreferences.Editor editor = pref.edit();
				// The switch and KATTEMIRU_FLG are always written together, so the stored flag
				// follows the switch.
				editor.putBoolean("KATTEMIRU_FLG", isChecked);
				editor.apply();
			}
		});
	}
	
	@Override
	protected void initClipService() {
		final String TAG = "TAPPS";
		AppLogger.log(TAG, "initClipService()");
		String env = "tpoint".equals("tpoint_stg") ? "env_staging" : "env_product";
		// This is a separate KmSdk instance from the kmSdk field, built with the same arguments.
		final KmSdk fluxIOSdk = new KmSdk(
				this,
				getPackageName(),
				false,
				ShowUActivity.class.getName(),
				env,
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				SOT010Activity.class.getName(),
				getResources().getIdentifier("lp_ic_alpha_only", "mipmap", getPackageName()));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean isKattemiruChecked =  pref.getBoolean("KATTEMIRU_FLG", false);
		AppLogger.log(TAG, "Clip Service start: " + fluxIOSdk.isServiceRunning());
		if (!fluxIOSdk.isServiceRunning()) {
			// Only API 26 polls. On other levels the check is read once.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
				// Poll the overlay permission for up to 5 seconds
				overlayTimer = new CountDownTimer(5000, 100) {
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onTick(long l) {	
						boolean isServiceStarted = false;
						// Every tick that cannot start the service writes false to the switch and
						// the flag. The switch stays off until the permission is seen and
						// KATTEMIRU_FLG was true.
						if (Settings.canDrawOverlays(SOT010Activity.this)) {
							if (isKattemiruChecked) {
								// Cancelling stops further ticks and skips onFinish, so the
								// service is started once.
								cancel();
								isServiceStarted = true;
								fluxIOSdk.startService();
							}
						}
						updateKattemiruSwitch(isServiceStarted);
					}

					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onFinish() {
						// This is the final check after 5000 ms, about 50 ticks of 100 ms.
						boolean isServiceStarted = false;
						if (Settings.canDrawOverlays(SOT010Activity.this)) {
							if (isKattemiruChecked) {
									isServiceStarted = true;
									fluxIOSdk.startService();
							}
						}
						updateKattemiruSwitch(isServiceStarted);
					}
				}.start();
			} else {
				boolean isServiceStarted = false;
				// The SDK_INT test must come first, because Settings.canDrawOverlays exists only
				// from API 23.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
					if (isKattemiruChecked) {
						isServiceStarted = true;
						fluxIOSdk.startService();
					}
				}
				updateKattemiruSwitch(isServiceStarted);
			}
		} else {
			// The service is already running, so the switch and KATTEMIRU_FLG are set to on.
			updateKattemiruSwitch(true);
		}
	}

	private class PushSwitchListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {

			if (isChecked) {
				GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "push_setting_on");
				
				// When ppsdk_use_flg is false, only the analytics event is sent. No preference or
				// SDK state changes.
				if (getResources().getBoolean(R.bool.ppsdk_use_flg)) {
				
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SOT010Activity.this);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("PUSH_FLG", "0");
					editor.apply();
	
					PPSettingsManager.setIsActiveNotification(getApplicationContext(), true);
	
					AppLogger.log("SOT010Activity", "PUSH通知：ON");
					
					if (hasLocationPermission()) {
						
						// The same editor is reused. This second apply adds LOCATION_INFO_FLG on
						// top of the PUSH_FLG written above.
						editor.putBoolean("LOCATION_INFO_FLG", true);
						editor.apply();
						
						PPSDKManager.startGeofenceMonitoring(getApplicationContext());
						if (AppSettings.isBeaconSupported()) {
							PPSDKManager.startBeaconDetection(getApplicationContext());
						}
						
						// The location switch is set silently, so LocationSwitchListener does not
						// start monitoring a second time.
						locationSwitch.setOnCheckedChangeListener(null);
						locationSwitch.setEnabled(true);
						locationSwitch.setChecked(true);
						
						locationSwitch.setOnCheckedChangeListener(new LocationSwitchListener());
						
					} else {
						// The location switch is left as it is. onRequestPermissionsResult enables
						// it and sets it from the answer.
						requestLocationPermission();
					}
				}

			} else {
				GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "push_setting_off");
				
				if (getResources().getBoolean(R.bool.ppsdk_use_flg)) {
				
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SOT010Activity.this);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("PUSH_FLG", "1");
					// Turning push off also clears the location flag and stops both geofence and
					// beacon monitoring.
					editor.putBoolean("LOCATION_INFO_FLG", false);
					editor.apply();
					
					PPSettingsManager.setIsActiveNotification(getApplicationContext(), false);
					
					AppLogger.log("SOT010Activity", "PUSH通知：OFF");
					
					PPSDKManager.stopGeofenceMonitoring(getApplicationContext());
					PPSDKManager.stopBeaconDetection(getApplicationContext());

					locationSwitch.setOnCheckedChangeListener(null);
					locationSwitch.setEnabled(false);
					locationSwitch.setChecked(false);
					
					locationSwitch.setOnCheckedChangeListener(new LocationSwitchListener());
				}
			}
		}
	}
	

	private class KattemiruSwitchListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(final CompoundButton btn, final boolean isChecked) {
			if (isChecked) {
				// This uses the kmSdk field, not the instance made in initClipService.
				kmSdk.startService();
			} else {
				kmSdk.stopService();
			}
			
			updateKattemiruSwitch(isChecked);
						
		}
	}
	
	private class BleSwitchListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			if (isChecked) {
				GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "ble_setting_on");
			} else {
				GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "ble_setting_off");
			}
			
			// The Bluetooth setting is saved regardless of ppsdk_use_flg.
			AppSettings.setBleEnabled( isChecked);
		
		}
		
	}
	
	private class LocationSwitchListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			if (isChecked) {
				GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "geo_setting_on");
				
				if (getResources().getBoolean(R.bool.ppsdk_use_flg)) {
				
					if (hasLocationPermission()) {
						
						PPSDKManager.startGeofenceMonitoring(getApplicationContext());
						if (AppSettings.isBeaconSupported()) {
							PPSDKManager.startBeaconDetection(getApplicationContext());
						}
						
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SOT010Activity.this);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("LOCATION_INFO_FLG", true);
						editor.apply();
						
					} else {
						// The switch stays checked until the permission result resets it.
						requestLocationPermission();
					}
				}

			} else {
				GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "geo_setting_off");
				
				if (getResources().getBoolean(R.bool.ppsdk_use_flg)) {
				
					PPSDKManager.stopGeofenceMonitoring(getApplicationContext());
					PPSDKManager.stopBeaconDetection(getApplicationContext());

					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SOT010Activity.this);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("LOCATION_INFO_FLG", false);
					editor.apply();

				}
			}
		}
	}
	
	private boolean hasLocationPermission() {
		// Only ACCESS_FINE_LOCATION is checked and requested.
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * This request code is matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 90;
	
	private void requestLocationPermission() {
		// When a rationale is due, the dialog is shown first. Its button makes the actual request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			runOnUiThread(new Runnable() {
				public void run() {
					showLocationPermissionDialog();
				}
			});
			
		} else {
			String[] permissions = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION
			};
			
			ActivityCompat.requestPermissions(SOT010Activity.this, permissions, REQUEST_LOCATION_PERMISSION);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		boolean isgranted = false;
		switch (requestCode) {
			case REQUEST_LOCATION_PERMISSION: {
				// An empty grantResults, such as an interrupted request, counts as denied.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() 位置情報を許可");
					editor.putBoolean("LOCATION_INFO_FLG", true);
					editor.apply();
					PPSDKManager.startGeofenceMonitoring(getApplicationContext());
					if (AppSettings.isBeaconSupported()) {
						PPSDKManager.startBeaconDetection(getApplicationContext());
					}
					
					isgranted = true;

				} else {
					AppLogger.log("TAPPS", "onRequestPermissionsResult() 位置情報を許可しない");
					editor.putBoolean("LOCATION_INFO_FLG", false);
					editor.apply();
				}
			}
		}
		// This runs for every request code. For any code but 90, isgranted stays false and the
		// switch ends up enabled and unchecked.
		locationSwitch.setOnCheckedChangeListener(null);
		locationSwitch.setEnabled(true);
		locationSwitch.setChecked(isgranted);
		locationSwitch.setOnCheckedChangeListener(new LocationSwitchListener());
	}
	
	protected void showLocationPermissionDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(SOT010Activity.this);
		// The dialog cannot be dismissed without pressing the button, which always leads to the
		// permission request.
		builder.setCancelable(false);
		builder.setMessage(R.string.NI0010);
		builder.setPositiveButton(getString(R.string.btn_sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String[] permissions = new String[] {
								Manifest.permission.ACCESS_FINE_LOCATION
						};
						ActivityCompat.requestPermissions(SOT010Activity.this, permissions, REQUEST_LOCATION_PERMISSION);
					}
				});
		Dialog dialog = builder.create();
		registerDialog(dialog);
		dialog.show();
	}
	
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results with code 9876 go to kmSdk first. The switch then follows whether the overlay
		// permission and the running service are both present.
		if (requestCode == 9876) {
			kmSdk.onActivityResult(requestCode, resultCode, data);

			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
				// Poll the overlay permission for up to 5 seconds
				overlayTimer = new CountDownTimer(5000, 100) {
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onTick(long l) {
						if (Settings.canDrawOverlays(SOT010Activity.this) && kmSdk.isServiceRunning()) {
							cancel();
							updateKattemiruSwitch(true);
						}
					}

					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onFinish() {
						if (Settings.canDrawOverlays(SOT010Activity.this) && kmSdk.isServiceRunning()) {
							updateKattemiruSwitch(true);
						} else {
							updateKattemiruSwitch(false);
						}
					}
				}.start();
			} else {
				boolean isServiceStarted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) && kmSdk.isServiceRunning();
				updateKattemiruSwitch(isServiceStarted);
			}
		}

		// The base class receives every result, including 9876.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		final String TAG = "TAPPS";
		AppLogger.log(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(getIntent().getBooleanExtra("FIRST_ACTIVITY", false)) {
				Intent intent = new Intent();
				intent.putExtra("FINISH_ACTIVITY_CODE", 10000);
				setResult(RESULT_OK, intent);
				finish();
				// Returning here skips super.onKeyDown after the result is set.
				return false;
			} else {
				finish();
				// This branch still falls through to super.onKeyDown after finishing.
				applyCloseAnimation();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private class ModeChoiceListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// The order matters: index 0 is the mobile T card mode (flag true) and index 1 is the
			// top mode (flag false).
			final String[] items = {getString(R.string.msg_mobile_t_card), getString(R.string.msg_top)};

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(SOT010Activity.this);
			boolean prefFlg = pref.getBoolean("PRIORITY_MOBILE_T_CARD_FLG", false);
			
			int selectItem2 = prefFlg ? 0 : 1;
			
			// This one-element list holds the current choice, since the inner listeners cannot
			// assign a local. It starts at the stored selection.
			final List<Integer> selectItemList = new ArrayList<Integer>();
			selectItemList.add(selectItem2);
			
			new AlertDialog.Builder(SOT010Activity.this).setSingleChoiceItems(items, selectItem2, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					selectItemList.clear();
					selectItemList.add(which);
				}
			}).setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {

					// The flag is written only on the positive button. The negative button and
					// radio taps alone change nothing.
					AppLogger.log("TAPPS", "checkedItem = " + selectItemList.get(0));

					SharedPreferences.Editor editor = pref.edit();
					if (selectItemList.get(0) == 0) {
						GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "mobile_TCard_setting_on");
						editor.putBoolean("PRIORITY_MOBILE_T_CARD_FLG", true);
						displayModeText.setText(getString(R.string.msg_mobile_t_card));
					} else {
						GAManager.trackEvent(SOT010Activity.this, "setting_and", "button_click", "mobile_TCard_setting_off");
						editor.putBoolean("PRIORITY_MOBILE_T_CARD_FLG", false);
						displayModeText.setText(getString(R.string.msg_top));
					}
					editor.apply();
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.btn_no), null)
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Assigned in onCreate and updated by ModeChoiceListener after a confirmed choice.
	 */
	private TextView displayModeText;
	
}

/*
 * Drives the settings screen SOT010Activity under Robolectric by starting it with an Intent and
 * clicking its switches, buttons and dialogs. It then checks the default SharedPreferences, the
 * logger config values read through sdk, the Bluetooth adapter, started and stopped services, and
 * the finish result. setUp runs before every test and grants the overlay permission, so only the
 * test that clears it sees the overlay settings request. Preferences stay for the whole of a test,
 * so a screen started later reads what earlier clicks stored.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.zendelia.km.android.kmsdk.ClipService;

/**
 * SOT010, the settings screen, started with an Intent as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SOT010ActivityTest {

    /**
     * Test application; every start, prefs read and shadow lookup goes through it.
     */
    private Application app;
    /**
     * Default preferences, the same store the screen writes its flags to, so assertions read the
     * screen's own writes.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted by default so the clip search switch can start its service directly; the overlay
        // test sets it back to false before starting its screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * setup() runs create, start and resume, so the views and stored values are in place when this
     * returns. The Intent is passed through unchanged, so extras such as FIRST_ACTIVITY or the
     * notification's extra reach the activity.
     */
    private SOT010Activity start(Intent intent) {
        return Robolectric.buildActivity(SOT010Activity.class, intent).setup().get();
    }

    private SOT010Activity start() {
        return start(new Intent(app, SOT010Activity.class));
    }

    /**
     * Reads a boolean system value from the application's PPLoggerCfgManager; the tests use the
     * keys notification, vl_area and vl_beacon to see what the switches turned on or off.
     */
    private boolean sdk(String key) {
        return PPLoggerCfgManager.getManager(app).getSysValue(key);
    }

    /** What Android does with a start request: it holds the service as running. */
    private void runAsAndroidDoes(ComponentName service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = service;
        ShadowActivityManager shadow = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // setServices replaces the whole running-services list with this single entry, so a screen
        // that looks up running services afterwards finds exactly this one.
        shadow.setServices(Collections.singletonList(info));
    }

    @Test
    public void pushSwitchStoresFlagAndTurnsNotificationsAndMonitoringOnAndOff() {
        // With the location permission and BLE already present, turning push on can switch
        // location on in the same click without any permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SOT010Activity activity = start();
        Switch push = activity.findViewById(R.id.pushSwitch);
        Switch location = activity.findViewById(R.id.locationSwitch);
        // Nothing is stored yet, so push starts off, and the location switch stays disabled while
        // push is off.
        assertFalse(push.isChecked());
        assertFalse(location.isEnabled());

        // Turning push on stores "0" under PUSH_FLG, sets LOCATION_INFO_FLG and all three logger
        // values, and enables and checks the location switch.
        push.performClick();
        assertEquals("0", prefs.getString("PUSH_FLG", ""));
        assertTrue(prefs.getBoolean("LOCATION_INFO_FLG", false));
        assertTrue(sdk("notification"));
        assertTrue(sdk("vl_area"));
        assertTrue(sdk("vl_beacon"));
        assertTrue(location.isEnabled());
        assertTrue(location.isChecked());

        // The second click reverses every effect: PUSH_FLG becomes "1", the flags and logger
        // values go false, and location is disabled and unchecked.
        push.performClick();
        assertEquals("1", prefs.getString("PUSH_FLG", ""));
        assertFalse(prefs.getBoolean("LOCATION_INFO_FLG", true));
        assertFalse(sdk("notification"));
        assertFalse(sdk("vl_area"));
        assertFalse(sdk("vl_beacon"));
        assertFalse(location.isEnabled());
        assertFalse(location.isChecked());

        // Started again, the screen shows what was stored.
        prefs.edit().putString("PUSH_FLG", "0").putBoolean("LOCATION_INFO_FLG", true).apply();
        // apply() updates the in-memory preferences at once, so this fresh screen reads push "0"
        // and location true and checks both switches.
        SOT010Activity again = start();
        assertTrue(((Switch) again.findViewById(R.id.pushSwitch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.locationSwitch)).isChecked());
    }

    @Test
    public void locationSwitchAsksPermissionWithRationaleAndFollowsTheAnswer() {
        // Push stored on, so the location switch is enabled and can be clicked.
        prefs.edit().putString("PUSH_FLG", "0").apply();
        // A rationale being due makes the first click show an explanation dialog instead of
        // requesting the permission.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        SOT010Activity activity = start();
        Switch location = activity.findViewById(R.id.locationSwitch);

        location.performClick();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.NI0010), shadowOf(rationale).getMessage().toString());
        // No request yet: the permission is asked for only after the dialog's OK button.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK click, which is where the permission request is made.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is 90, and the results below are delivered with that same code.
        assertEquals(90, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Denied: flag off, switch off.
        activity.onRequestPermissionsResult(90, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("LOCATION_INFO_FLG", true));
        assertFalse(location.isChecked());
        assertFalse(sdk("vl_area"));

        // Without a rationale due, the switch asks at once; granted: flag, switch and geofence on.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // Rationale now off, so this click asks at once with code 90 and shows no dialog.
        location.performClick();
        assertEquals(90, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted in the shadow as well, so the app's permission state agrees with the GRANTED
        // result passed next; the earlier request's permission array is reused because it holds
        // the same permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(90, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("LOCATION_INFO_FLG", false));
        assertTrue(location.isChecked());
        assertTrue(sdk("vl_area"));

        // Off: flag and geofence off.
        location.performClick();
        assertFalse(prefs.getBoolean("LOCATION_INFO_FLG", true));
        assertFalse(sdk("vl_area"));
    }

    @Test
    public void bluetoothSwitchShowsOnlyWithBleAndTurnsBluetoothOnAndOff() {
        // No BLE feature is set yet, so both the Bluetooth row and its text are GONE.
        SOT010Activity withoutBle = start();
        assertEquals(View.GONE, withoutBle.findViewById(R.id.bluetoothLayout).getVisibility());
        assertEquals(View.GONE, withoutBle.findViewById(R.id.bluetoothText).getVisibility());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is disabled first so the switch must come up unchecked on the screen started
        // next.
        adapter.disable();
        SOT010Activity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bluetoothLayout).getVisibility());
        Switch ble = activity.findViewById(R.id.bluetoothSwitch);
        assertFalse(ble.isChecked());

        // The clicks act on the shadow adapter directly, so its state flips without waiting.
        ble.performClick();
        assertTrue(adapter.isEnabled());
        ble.performClick();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void clipSearchSwitchStartsAndStopsTheServiceWhoseNotificationOpensSettings() {
        SOT010Activity activity = start();
        Switch clip = activity.findViewById(R.id.kattemiruSwitch);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kattemiruLayout).getVisibility());
        assertFalse(clip.isChecked());
        // The clip switch is visible but off, and nothing has been started yet.
        assertNull(shadowOf(app).getNextStartedService());

        clip.performClick();
        assertTrue(prefs.getBoolean("KATTEMIRU_FLG", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ClipService.class.getName(), started.getComponent().getClassName());
        // The started Intent carries ShowUActivity's class name as EXTRA_REFERRER.
        assertEquals(ShowUActivity.class.getName(), started.getStringExtra(Intent.EXTRA_REFERRER));

        // Builds the real ClipService from the started Intent and runs onCreate and onStartCommand
        // (flags 0, startId 1), which posts its foreground notification.
        ClipService service = Robolectric.buildService(ClipService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // getSavedIntent gives the Intent wrapped by the notification's PendingIntent, that is,
        // what a tap would open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SOT010Activity.class.getName(), opens.getComponent().getClassName());
        assertEquals("KATTEMIRU_CLIPSERVICE", opens.getStringExtra("KATTEMIRU_NOTIFICATION"));
        // Marked as running before the screen opens from the notification, so it shows the clip
        // switch checked.
        runAsAndroidDoes(started.getComponent());
        SOT010Activity fromNotification = start(opens);
        assertTrue(((Switch) fromNotification.findViewById(R.id.kattemiruSwitch)).isChecked());

        // The click goes to the first screen, whose switch is still on; turning it off clears the
        // flag and stops ClipService.
        clip.performClick();
        assertFalse(prefs.getBoolean("KATTEMIRU_FLG", true));
        assertEquals(ClipService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void clipSearchAsksForTheOverlayPermissionAndStartsOnceGiven() {
        // Overlay permission withheld for this test only.
        ShadowSettings.setCanDrawOverlays(false);
        prefs.edit().putBoolean("KATTEMIRU_FLG", true).apply();
        SOT010Activity activity = start();
        Switch clip = activity.findViewById(R.id.kattemiruSwitch);
        // Stored on, but without the permission the switch comes up off.
        assertFalse(clip.isChecked());
        // Coming up without the permission, the screen also writes KATTEMIRU_FLG back to false.
        assertFalse(prefs.getBoolean("KATTEMIRU_FLG", true));

        clip.performClick();
        // No service starts; the click opens the overlay permission settings for a result with
        // request code 9876.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(9876, asked.requestCode);

        // Back without the permission: the switch turns off.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(clip.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        // Given there: the service starts and the switch stays on.
        clip.performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // Both results are RESULT_CANCELED. Only the overlay permission and the running service
        // differ from the first round, so the outcome depends on those and not on the result code.
        ShadowSettings.setCanDrawOverlays(true);
        runAsAndroidDoes(new ComponentName(app, ClipService.class));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ClipService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(clip.isChecked());
        assertTrue(prefs.getBoolean("KATTEMIRU_FLG", false));
    }

    @Test
    public void displayModeComesFromTheTwoChoicesOnYesOnly() {
        SOT010Activity activity = start();
        TextView value = activity.findViewById(R.id.display_mode_value);
        // With nothing stored, the value shows msg_top.
        assertEquals(app.getString(R.string.msg_top), value.getText().toString());

        activity.findViewById(R.id.btn_display_mode).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing item 0 and then the negative button leaves both the flag and the text
        // unchanged.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("PRIORITY_MOBILE_T_CARD_FLG", false));
        assertEquals(app.getString(R.string.msg_top), value.getText().toString());

        activity.findViewById(R.id.btn_display_mode).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        // Item 0 with the positive button stores true and shows msg_mobile_t_card; item 1 with the
        // positive button below stores false and shows msg_top.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("PRIORITY_MOBILE_T_CARD_FLG", false));
        assertEquals(app.getString(R.string.msg_mobile_t_card), value.getText().toString());

        activity.findViewById(R.id.btn_display_mode).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("PRIORITY_MOBILE_T_CARD_FLG", true));
        assertEquals(app.getString(R.string.msg_top), value.getText().toString());
    }

    @Test
    public void closeReturnsTheFinishCodeAsFirstScreenElseSlidesDown() {
        // Started with FIRST_ACTIVITY true, close finishes with RESULT_OK and FINISH_ACTIVITY_CODE
        // 10000.
        SOT010Activity first = start(new Intent(app, SOT010Activity.class).putExtra("FIRST_ACTIVITY", true));
        first.findViewById(R.id.closeButton).performClick();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals(10000, shadowOf(first).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));

        // Without the extra, close sets no result Intent and exits with the slide_down animation.
        SOT010Activity other = start();
        other.findViewById(R.id.closeButton).performClick();
        assertTrue(other.isFinishing());
        assertEquals(R.anim.slide_down, shadowOf(other).getPendingTransitionExitAnimationResourceId());
        assertNull(shadowOf(other).getResultIntent());

        SOT010Activity back = start(new Intent(app, SOT010Activity.class).putExtra("FIRST_ACTIVITY", true));
        // On the first screen the back key ends it the same way as close, with code 10000.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        assertEquals(10000, shadowOf(back).getResultIntent().getIntExtra("FINISH_ACTIVITY_CODE", 0));
    }
}

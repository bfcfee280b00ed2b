/*
 * Lets a host app check for, start and stop its clipboard search service. A KmSdk instance keeps
 * the host's settings from construction. startService checks the overlay permission and sends the
 * user to its settings screen when it is missing; otherwise it starts the service with those
 * settings as extras. onActivityResult closes that loop by calling startService again once the
 * permission is there.
 */
package jp.zendelia.km.android.kmsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * Starts and stops {@link ClipService}, the clipboard search, for a host app. The values given to
 * the constructor travel to the service as the intent extras that ClipService.loadFromIntent reads.
 * Without the overlay permission, startService asks for it first (request code 9876); the host
 * passes that result on to {@link #onActivityResult}.
 */
public class KmSdk {

    /** The request code of the overlay permission screen. */
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 9876;

    /**
     * This is the constructor's context. requestOverlayPermission casts it to Activity, so
     * startService needs an Activity whenever the permission is missing.
     */
    private final Context context;
    private final String packageName;
    private final boolean useBrowser;
    private final String targetClassName;
    private final String env;
    private final int intentFlags;
    private final String activityName;
    private final int iconResId;

    /**
     * @param activity        the host screen; it receives the overlay permission result
     * @param packageName     the host package
     * @param useBrowser      true: the search opens in a browser; false: in targetClassName
     * @param targetClassName the activity that shows the search (action WEB_SEARCH)
     * @param env             "env_staging" or "env_product": the search host
     * @param intentFlags     flags of the intent that opens the search
     * @param activityName    the activity the service's notification opens
     * @param iconResId       the notification's small icon
     */
    public KmSdk(Context activity, String packageName, boolean useBrowser, String targetClassName,
                 String env, int intentFlags, String activityName, int iconResId) {
        this.context = activity;
        this.packageName = packageName;
        this.useBrowser = useBrowser;
        this.targetClassName = targetClassName;
        this.env = env;
        this.intentFlags = intentFlags;
        this.activityName = activityName;
        this.iconResId = iconResId;
    }

    /**
     * @return true when the host app declares the clipboard search service
     */
    public boolean isAvailable() {
        // Resolving the explicit component tells whether the host manifest declares ClipService,
        // without starting it.
        Intent intent = new Intent().setClassName(packageName, ClipService.class.getName());
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    /**
     * @return true while the system holds the host's clipboard search service as running
     */
    public boolean isServiceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // A match needs both the package and ClipService's class name, so other services of
            // the host do not count.
            if (packageName.equals(info.service.getPackageName())
                    && ClipService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the service, or asks for the overlay permission first when it is missing.
     */
    public void startService() {
        // Without the permission nothing is started now; the start comes later from
        // onActivityResult, after the settings screen.
        if (!canDrawOverlays()) {
            requestOverlayPermission();
            return;
        }
        Intent intent = serviceIntent();
        // These extra keys are the ones the service reads back, so renaming one breaks that
        // reading.
        intent.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, useBrowser);
        intent.putExtra(Intent.EXTRA_REFERRER, targetClassName);
        intent.putExtra("EXTRA_ENV_URL", env);
        intent.putExtra("EXTRA_ENV_INTENTFLAGS", intentFlags);
        intent.putExtra("ActivityName", activityName);
        intent.putExtra("ResourceID", iconResId);
        // From API 26 the service is started as a foreground service; below that, startService is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void stopService() {
        // The intent is built with the same component as the start, so it stops that same service.
        context.stopService(serviceIntent());
    }

    /**
     * Starts the service once the overlay permission screen returns with the permission given.
     * That screen always answers RESULT_CANCELED, so only the permission itself is read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checking the request code keeps other results of the host screen from starting the
        // service.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION && canDrawOverlays()) {
            startService();
        }
    }

    private Intent serviceIntent() {
        Intent intent = new Intent();
        intent.setClassName(packageName, ClipService.class.getName());
        // Setting the package as well keeps the intent explicit to the host app.
        intent.setPackage(packageName);
        return intent;
    }

    private boolean canDrawOverlays() {
        // Below API 23 the permission is granted at install, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    private void requestOverlayPermission() {
        // The package: URI opens the settings page for this app directly, rather than the whole
        // list of apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName));
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION);
    }
}

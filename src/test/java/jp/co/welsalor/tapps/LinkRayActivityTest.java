/*
 * Checks three start-up paths of LinkRayActivity under Robolectric. An SDK licence refusal ends
 * the screen, a denied camera permission leads to the app's settings page, and a deep link
 * arriving cold forwards to SplashActivity. The first two dialogs appear only after work off the
 * main thread, so those tests wait through awaitDialog. awaitDialog is public and static, so other
 * tests can call it as well.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

@RunWith(RobolectricTestRunner.class)
public class LinkRayActivityTest {

    /**
     * The application the activities are built against, used for permissions, strings and package
     * lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The SDK answers on its own thread: runs the main looper until a dialog shows (10 s at most). */
    public static AlertDialog awaitDialog() {
        // Extracted as ShadowPausedLooper so poll() is available, which needs Robolectric's paused
        // looper mode.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // A single ten-second wall-clock bound shared by every round of the loop.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs every message already due on the main thread, including those posted from
            // the SDK's thread.
            looper.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog left over as the latest one doesn't count; only one that is still
            // showing ends the wait.
            if (dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("no dialog");
            }
            // Blocks for at most the time left while waiting for a new message, so the loop waits
            // instead of spinning. For example, with 4000 ms left it waits up to 4 s before idling
            // again.
            looper.poll(left);
        }
    }

    /**
     * Body text of the dialog from android.R.id.message.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void refusedLicenceShowsTheErrorDialogAndOkFinishes() throws Exception {
        // Camera is granted up front, so the activity passes the permission step and reaches the
        // SDK, whose licence check fails.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<LinkRayActivity> controller =
                Robolectric.buildActivity(LinkRayActivity.class, new Intent(app, LinkRayActivity.class)).setup();

        AlertDialog dialog = awaitDialog();
        // The app has no SDK licence: the SDK refuses it (InvalidSDKLicense) and the screen shows NE0020.
        assertEquals(app.getString(R.string.NE0020, "LID-30017101"), message(dialog));
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.btn_ok), positive.getText().toString());
        // The refusal offers only OK: the negative button exists but is not shown.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        positive.performClick();
        // Idling after the click lets the click's follow-up run, so the activity reaches finish().
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void deniedCameraIsAskedOnceThenOffersTheSettings() throws Exception {
        ActivityController<LinkRayActivity> controller =
                Robolectric.buildActivity(LinkRayActivity.class, new Intent(app, LinkRayActivity.class)).setup();
        LinkRayActivity activity = controller.get();
        // No permission was granted, so the activity requests CAMERA, possibly only after
        // background work. The loop therefore idles the looper every 20 ms for up to ten seconds
        // until a request is recorded.
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(activity).getLastRequestedPermission() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // First time: the system asks for the camera, no dialog.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The denial is delivered by hand with request code 0. The pause and resume that follow
        // make the activity check again, and this time it shows the dialog instead of asking.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();

        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.NE0023, "LID-30067005"), message(dialog));
        assertEquals(app.getString(R.string.btn_settings),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.btn_close),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Settings opens the app's details page, addressed by a package: URI built from the
        // package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }

    @Test
    public void coldDeepLinkGoesToSplash() {
        // A browsable VIEW intent with the custom scheme, as another app would send it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.zennolor.lightid://open?id=1"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest takes such links to LinkRayActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(LinkRayActivity.class.getName(), target.activityInfo.name);
        // Pins the intent to the resolved class, as the system does before starting it.
        link.setClassName(app, target.activityInfo.name);
        // Android goes on to no onStart/onResume after finish() in onCreate.
        Activity activity = Robolectric.buildActivity(LinkRayActivity.class, link).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

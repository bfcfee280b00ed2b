/*
 * Drives MainActivity's WebView file chooser through the WebChromeClient that the page's WebView
 * holds, playing the permission system, the camera and the photo picker by hand. It does this with
 * Robolectric shadows and idles the main looper after each step so that posted work runs. A
 * one-slot array records what the page's callback was given. A second test sends a maintenance
 * message, then a cancelled result with request code 9010 to the container fragment, and follows
 * the update dialog's button to the store intent.
 */
package jp.co.welsalor.tapps;

import static jp.co.welsalor.tapps.PageTestSupport.pageWebView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: a page's file upload (camera with its permission prompt, gallery) and the app-update dialog. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * Builds chooser parameters that accept images in single-open mode, with capture deciding
     * between the camera and gallery paths; the other members return null.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void cameraAndGalleryUploads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = pageWebView(main, R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A one-element array lets the lambdas store the callback's value, and it starts as an
        // empty array rather than null so that assertNull proves the callback ran with null.
        Uri[][] picked = {new Uri[0]};

        // camera: the permission is asked; refused, the page says so and hears that no file comes
        chrome.onShowFileChooser(webView, uris -> picked[0] = uris, chooser(true));
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, ask.requestedPermissions);
        // The denial is handed straight to the activity, just as the system would deliver it after
        // the prompt.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Idling lets the work posted by the permission result run, including showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.error_permission_camera),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertNull(picked[0]);

        // granted, but no camera app to take it: no file comes
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        picked[0] = new Uri[0];
        chrome.onShowFileChooser(webView, uris -> picked[0] = uris, chooser(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picked[0]);

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolvable activity for ACTION_IMAGE_CAPTURE makes the following capture
        // requests start an activity for result.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // the camera cancelled after opening its file: no file comes
        picked[0] = new Uri[0];
        chrome.onShowFileChooser(webView, uris -> picked[0] = uris, chooser(true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent cancelled = shadowOf(main).getNextStartedActivityForResult().intent;
        // Opening and closing the output Uri creates an empty file, as a camera that opened its
        // file before cancelling would leave.
        main.getContentResolver().openOutputStream(cancelled.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        shadowOf(main).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picked[0]);

        // the camera takes the picture into the app's V-POINT files
        chrome.onShowFileChooser(webView, uris -> picked[0] = uris, chooser(true));
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.co.welsalor.tapps.fileprovider", output.getAuthority());
        // The photo goes to a file provider Uri under the v_point path with a CameraIntent_
        // prefix.
        assertTrue(output.getPath().startsWith("/v_point/CameraIntent_"));
        // the camera writes the photo there and answers without data: the photo is copied to the
        // pictures and the photo picker opens, whose choice goes to the page
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            // An 8×8 JPEG at quality 90 stands in for the photo that the camera writes to the
            // output Uri.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the activity must rely on the file it passed in
        // EXTRA_OUTPUT.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Uri shot = Uri.parse("content://media/picker/0/2");
        // The next activity started for result after the capture is the photo picker, which is
        // answered with the chosen Uri.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shot));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Uri[] {shot}, picked[0]);

        // gallery: the photo picker's choice goes to the page
        chrome.onShowFileChooser(webView, uris -> picked[0] = uris, chooser(false));
        // The picker intent is read without idling first, so the non-capture path starts the
        // picker within onShowFileChooser itself.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        Uri photo = Uri.parse("content://media/picker/0/1");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }

    @Test
    public void updateDialogOpensTheStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The message is JSON with TAG 9012, a page URL and MAINTENANCE set to true, and it is
        // handled on the main looper by the idle below.
        main.sendMessage("{\"TAG\":9012,\"URL\":\"http://127.0.0.1:18080/maintenance.html\",\"MAINTENANCE\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        // back from the store without the update: the maintenance page offers it again
        main.getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(9010, Activity.RESULT_CANCELED, null);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_update_failed),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        // The button is looked up inside the dialog by the app's own id, and clicking it starts
        // the store activity for result.
        failed.findViewById(R.id.btn_update).performClick();
        Intent store = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent's data must equal the store_url string resource exactly.
        assertEquals(main.getString(R.string.store_url), store.getDataString());
    }
}

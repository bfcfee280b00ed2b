/*
 * Runs the app's start under Robolectric by following each started Activity's next started intent,
 * beginning at the launcher intent, until one starts nothing more. It then prints the last
 * screen's visible view tree and, under native graphics, saves it as a PNG. It also lets the push
 * SDK's own threads finish their queued work and checks that the final screen is MainActivity with
 * STP010Fragment's WebView on the top page URL. A local PPSDKServer and the system properties that
 * point to it are set up once before the test class and removed after it, and the server's request
 * log is printed at the end.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import jp.co.evvetro.ppsdk.server.PPSDKServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * The app's start, as Android runs it: the manifest's LAUNCHER intent, then each activity that the
 * one before starts. Prints what the last screen shows and, where Robolectric's native graphics run
 * (pom.xml, profile start-drawing), draws it to target/screen.png. The servers that the start calls
 * (the push SDK's, stubs/PPSDKServer over src/test/resources/ppsdk/server) run on this machine from
 * before the Application starts until after the test.
 * README: this test is also the command that starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Shared by the class-level setup and teardown, so the one server lives through every test in
     * the class.
     */
    private static PPSDKServer ppsdkServer;
    /**
     * Threads alive before the server started, used later to tell this run's PPSDK threads apart
     * from ones left by earlier tests in the same JVM.
     */
    private static Set<Thread> threadsBefore;

    @BeforeClass
    public static void startServers() throws Exception {
        // Taken before the server starts, so any thread the server or the app creates afterwards
        // is absent from this set.
        threadsBefore = Thread.getAllStackTraces().keySet();
        ppsdkServer = new PPSDKServer(
                new File(AppStartTest.class.getResource("/ppsdk/server/app.json").toURI()).getParentFile());
        ppsdkServer.start();
        // Set in @BeforeClass, so the properties are already in place when Robolectric creates the
        // Application for the test.
        System.setProperty("ppsdk.server", ppsdkServer.getUrl());
        System.setProperty("ppsdk.app_auth_key", "test-app-auth-key");
    }

    @AfterClass
    public static void stopServers() {
        System.out.println("Requests that the push SDK's server answered:");
        for (String request : ppsdkServer.getRequests()) {
            System.out.println("  " + request);
        }
        ppsdkServer.stop();
        // Cleared after the server stops so that later test classes in the same JVM do not point
        // at a stopped server.
        System.clearProperty("ppsdk.server");
        System.clearProperty("ppsdk.app_auth_key");
    }

    @Test
    public void launcherLeadsToMainActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // If the package has no launcher activity, the loop never runs, activity stays null and
        // getWindow throws a NullPointerException.
        while (intent != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the Activity through create, start, resume and visible, so anything it
            // starts in those callbacks is queued by the time the next line asks.
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("Started " + screen.getName() + (activity.isFinishing() ? " (finished)" : ""));
            // getNextStartedActivity removes and returns one pending intent, so only the first
            // activity that each screen starts is followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        // Only native graphics mode renders real pixels, so in other modes the PNG step is
        // skipped.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            draw(root, "target/screen.png");
        }
        // The push SDK syncs on its own threads: let those of this start finish what they were given before
        // the server stops (threads left by tests that ran before in this JVM may wait for good).
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().startsWith("PPSDK") && thread.isAlive()
                    && !threadsBefore.contains(thread)) {
                // Idling runs the tasks already queued on that thread's looper, so the SDK's
                // requests reach the server before @AfterClass stops it.
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        // Checked after printing and drawing, so the screen is shown even when the start ends
        // somewhere else.
        assertEquals(MainActivity.class, activity.getClass());
        // The top page: STP010Fragment's WebView with the URL it loads.
        androidx.fragment.app.Fragment top = ((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertEquals(STP010Fragment.class, top.getClass());
        assertEquals(context.getString(R.string.top_page_url),
                shadowOf((WebView) top.requireView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static void print(View view, String indent) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Only views with an id get a name here, looked up through their own resources.
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces, so the printed indent reflects the view's depth
                // under the decor view.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void draw(View root, String path) throws Exception {
        // The bitmap takes the laid-out size of the root, so the root must already be laid out
        // with a non-zero size for createBitmap to succeed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/screen.png lands under wherever
        // the test JVM runs.
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + path);
    }
}

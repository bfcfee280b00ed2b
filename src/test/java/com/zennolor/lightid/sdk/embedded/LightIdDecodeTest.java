/*
 * Drives the SDK's scanners, link converter, camera controllers and target view under Robolectric,
 * using made-up NV21 frames and a local LightIdServer. Small helpers feed every test: signalFrame
 * and zebraFrame build frames, scanner and params set up a DecodeScanner, and Recorder, previews
 * and decodes turn listener calls into queues that each test reads in order. A new server is
 * started before every test, and the two server URL properties point at it only until stopServer
 * clears them. In the first test the decoded IDs go to a ConvertDispatcher. That dispatcher reads
 * the language and convert filters that saveFilters wrote to the same database, so the decode half
 * and the convert half share state.
 */
package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.CameraError;
import com.zennolor.lightid.sdk.embedded.internal.controller.ConvertDispatcher;
import com.zennolor.lightid.sdk.embedded.internal.controller.DecodeScanner;
import com.zennolor.lightid.sdk.embedded.internal.controller.IDConvertDataFlowController;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.DecodeProgress;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.DecodeResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.FrameIdProgress;
import com.zennolor.lightid.server.LightIdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import database.SdkDatabaseHelper;
import db.ConfigRepository;
import jp.co.welsalor.tapps.LinkRayActivity;
import jp.co.welsalor.tapps.LinkRayActivityTest;

/** Decoding and link conversion behind the licence check, through the SDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class LightIdDecodeTest {
    /**
     * At 128 by 96, 96 rows split evenly into the 32 bands of signalFrame, three rows each. Each
     * NV21 buffer is 128*96*3/2 = 18432 bytes.
     */
    static final int W = 128;
    static final int H = 96;

    /**
     * Robolectric's application, shared by the database helper, the authenticators and the camera
     * controllers the tests create.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, so links and services added in one test are gone in the next.
     */
    private LightIdServer server;

    /** What a scanner reports, in order. */
    static class Recorder implements CoreModuleDriver.CoreModuleListener {
        /**
         * A thread-safe unbounded queue, because the scanner may report from its own thread while
         * the test blocks in next.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override
        public void onDecodeFrame(CoreModuleDriver.DecodedFrame decodedFrame) {
            events.add(decodedFrame);
        }

        @Override
        public void onUpdateDecodeProgress(DecodeProgress decodeProgress) {
            events.add(decodeProgress);
        }

        /**
         * Ignored, so the queue only ever holds decoded frames, progress objects and phases.
         */
        @Override
        public void onChangePacketDetected(boolean detected) {
        }

        @Override
        public void onDecodeStatusChanged(DecodeStatus decodeStatus) {
            // Only the phase is queued, so tests compare DecodePhase values rather than status
            // objects.
            events.add(decodeStatus.getDecodePhase());
        }

        <T> T next(Class<T> type) throws InterruptedException {
            // Takes events in arrival order and drops any event of another type on the way, so one
            // call uses up everything before the first match. It fails once the queue stays empty
            // for ten seconds.
            Object event;
            while ((event = events.poll(10, TimeUnit.SECONDS)) != null) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        }
    }

    /** An NV21 frame whose rows carry one packet of the decoders' signal (32 bands, one bit each). */
    static CameraController.ImageFrame signalFrame(int sync, int index, int count, char data) {
        // Packs sync, index, count and the character into one 32-bit word, top byte first. For
        // example, sync 0xA5, index 1, count 4 and '2' (0x32) give 0xA5010432. The character fits
        // the low byte only when it is below 256, which the digits and ':' used here are.
        int bits = (sync << 24) | (index << 16) | (count << 8) | data;
        // Only the Y plane is written; the chroma half after W*H stays zero.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // 96 / 32 = 3 rows per bit.
        int band = H / 32;
        for (int b = 0; b < 32; b++) {
            // Band b shows bit 31-b, so the top bit of the sync byte fills rows 0 to 2. A one is
            // bright (220) and a zero is dark (30).
            byte value = (byte) (((bits >>> (31 - b)) & 1) != 0 ? 220 : 30);
            for (int row = b * band; row < (b + 1) * band; row++) {
                // Each row is filled across its whole width, so every column carries the same bit
                // pattern from top to bottom.
                java.util.Arrays.fill(nv21, row * W, (row + 1) * W, value);
            }
        }
        return frame(nv21);
    }

    /** An NV21 frame of upright stripes, two pixels wide: what the zebra check looks for. */
    static CameraController.ImageFrame zebraFrame() {
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int row = 0; row < H; row++) {
            for (int col = 0; col < W; col++) {
                // (col / 2) % 2 makes columns 0-1 bright and 2-3 dark, repeating every four pixels
                // on every row.
                nv21[row * W + col] = (byte) ((col / 2) % 2 == 0 ? 220 : 30);
            }
        }
        return frame(nv21);
    }

    /**
     * Fills only the frame fields the scanner is given. The row stride equals the width because
     * the buffer has no padding, and every frame reports ISO 100.
     */
    static CameraController.ImageFrame frame(byte[] nv21) {
        CameraController.ImageFrame frame = new CameraController.ImageFrame();
        frame.data = nv21;
        frame.width = W;
        frame.height = H;
        frame.yPlaneSize = W * H;
        frame.yRowStride = W;
        frame.iso = 100;
        return frame;
    }

    static DecodeScanner scanner(DecodeType type, DecodeConfiguration configuration) {
        // Both helpers use LinkConvert mode, and setCoreModuleDriver is called with the same type
        // before any setupDecode.
        DecodeScanner scanner = DecodeScanner.getScanner(ScanMode.LinkConvert, type, configuration);
        scanner.setCoreModuleDriver(type);
        return scanner;
    }

    static DecodeScanner.ScanParams params(DecodeScanner scanner) {
        // ScanParams is an inner class, so it is built from the scanner instance. The area covers
        // the whole 128 by 96 frame at density 1.
        DecodeScanner.ScanParams params = scanner.new ScanParams();
        params.width = W;
        params.height = H;
        params.area = new RectF(0, 0, W, H);
        params.density = 1f;
        return params;
    }

    @Before
    public void startServer() throws Exception {
        // The two properties point the SDK's URLs at this server. stopServer clears them before
        // closing it, so no later test sees a closed address.
        server = new LightIdServer();
        System.setProperty("lightid.server.url", server.url());
        System.setProperty("lightid.update.info.url", server.updateInfoUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("lightid.server.url");
        System.clearProperty("lightid.update.info.url");
        server.close();
    }

    /**
     * Every link carries a fixed system ID, a timestamp and an internalNote field, which the first
     * test expects the converter to leave out.
     */
    static JSONObject link(String language, String convert, String uri) throws Exception {
        return new JSONObject().put("systemID", "sys").put("languageAttribute", language)
                .put("convertAttribute", convert).put("redirectURI", uri)
                .put("timestamp", "2026-01-01T00:00:00Z").put("internalNote", "dropped");
    }

    /**
     * Writes the language and convert filters in one transaction. commitTransaction marks it done,
     * and endTransaction in finally closes it even when a save throws.
     */
    void saveFilters(String language, String convert) {
        SdkDatabaseHelper helper = SdkDatabaseHelper.getInstance(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            new ConfigRepository(db).saveLanguageAttribute(language);
            new ConfigRepository(db).saveConvertAttribute(convert);
            helper.commitTransaction(db);
        } finally {
            helper.endTransaction(db);
        }
    }

    ConvertDispatcher converter() {
        // An online authenticator with an empty licence. The web service and the dispatcher share
        // it and the same database helper, so the dispatcher sees the filters that saveFilters
        // stored.
        Authenticator authenticator = Authenticator.create(new ControllerConfig(app, "app", ""), SDKMode.Online);
        BaseWebService webService = BaseWebService.getInstance(app, authenticator, SdkDatabaseHelper.getInstance(app));
        // The dispatcher is made for LinkConvert, the same mode the scanners use.
        return ConvertDispatcher.create(authenticator, SdkDatabaseHelper.getInstance(app), webService, ScanMode.LinkConvert);
    }

    @Test
    public void decodesLightAndFrameIdsAndConvertsThemToTheAppsLinks() throws Exception {
        // A light ID "1234" in four packets, one a frame; a repeated packet adds nothing.
        DecodeScanner light = scanner(DecodeType.LightID, new DecodeConfiguration());
        Recorder lightEvents = new Recorder();
        light.setupDecode(params(light), 1, 0,
                CameraDriver.create(new JSONObject().put("WIDTH", W).put("HEIGHT", H), 1), 100f, lightEvents);
        // Progress values in the order the packets are taken.
        List<Integer> progress = new ArrayList<>();
        DecodeProgress last = null;
        // Each new packet raises progress by a quarter: 25, 50, 75 and 100 for four packets.
        for (int i = 0; i < 4; i++) {
            light.onImageAvailable(signalFrame(0xA5, i, 4, "1234".charAt(i)));
            last = lightEvents.next(DecodeProgress.class);
            progress.add(last.getProgress());
            if (i == 1) {
                light.onImageAvailable(signalFrame(0xA5, 1, 4, '2'));
                // Waits for the repeated packet's decoded frame, so packet 2 is sent only after
                // the repeat was handled.
                lightEvents.next(CoreModuleDriver.DecodedFrame.class);
            }
        }
        // Stopped before the checks, which read only the last progress event already taken.
        light.tearDownDecode();
        assertEquals(List.of(25, 50, 75, 100), progress);
        assertTrue(last.isComplete());
        assertEquals("1234", ((DecodeResult) last).getId());
        // Four packets with an 8-bit data field each give 32, the number the server's link key for
        // this ID begins with.
        assertEquals(32, last.getBodyBitLength());

        // A frame ID held back until the zebra check has seen the screen, then "567" branch 2.
        Map<String, Object> afterAuthentication = new HashMap<>();
        // DecodeAfterAuthentication makes the frame scanner wait for authentication images before
        // it decodes any packet.
        afterAuthentication.put(DecodeConfiguration.Key.DECODE_SEQUENCE.toString(),
                com.zennolor.lightid.sdk.embedded.constant.DecodeSequence.DecodeAfterAuthentication);
        DecodeScanner frameScanner = scanner(DecodeType.FrameID,
                new DecodeConfiguration(DecodeType.FrameID, afterAuthentication));
        Recorder frameEvents = new Recorder();
        // This setupDecode overload takes the width and height directly instead of a camera
        // driver.
        frameScanner.setupDecode(params(frameScanner), 1, 0, W, H, frameEvents);
        // The first signal frame arrives before authentication, so the first phase expected is
        // AuthenticationImageRequired.
        frameScanner.onImageAvailable(signalFrame(0x5A, 0, 5, '5'));
        assertEquals(DecodePhase.AuthenticationImageRequired, frameEvents.next(DecodePhase.class));
        for (int i = 0; i < 3; i++) {
            frameScanner.onImageAvailable(zebraFrame());
        }
        assertEquals(DecodePhase.Decoding, frameEvents.next(DecodePhase.class));
        // Only the events still in the queue are checked; next used up those before Decoding.
        assertTrue(frameEvents.events.stream().noneMatch(e -> e instanceof DecodeProgress));
        FrameIdProgress frameId = null;
        for (int i = 0; i < 5; i++) {
            // "567:2" gives five characters, one per packet of count 5, and the ':' separates the
            // ID 567 from the sub ID 2.
            frameScanner.onImageAvailable(signalFrame(0x5A, i, 5, "567:2".charAt(i)));
            frameId = frameEvents.next(FrameIdProgress.class);
        }
        frameScanner.tearDownDecode();
        assertTrue(frameId.isComplete());
        assertEquals("567", frameId.getId());
        assertEquals("2", frameId.getSubId());

        // The links the server holds for them, filtered by the app's language ("ja") and by branch.
        server.addService(new JSONObject().put("serviceID", "svc").put("targetType", 1)
                .put("decodeTypes", new JSONArray().put(1).put(2)).put("updateDate", "2020-01-01T00:00:00Z"));
        // Two light ID links that differ only in language, so the ja filter must keep exactly one.
        server.addLink("32-1234", "svc", link("ja", "app", "https://ja.example/1234"));
        server.addLink("32-1234", "svc", link("en", "app", "https://en.example/1234"));
        // Frame ID links that differ in frameIDBranch: "1, 2" covers the decoded branch 2, and "3"
        // does not.
        server.addLink("0-567", "svc", link("ja", "app", "https://ja.example/567-2").put("frameIDBranch", "1, 2"));
        server.addLink("0-567", "svc", link("ja", "app", "https://ja.example/567-3").put("frameIDBranch", "3"));
        // Language ja and an empty convert filter, so only the language narrows the light ID
        // links.
        saveFilters("ja", "");
        ConvertDispatcher converter = converter();

        Map<String, Object> lightData = new HashMap<>();
        lightData.put("ID", "1234");
        lightData.put("decodeType", DecodeType.LightID);
        // The bit lengths come straight from the last DecodeProgress of the light ID decode.
        List<ConvertResult> lightLinks = converter.decodeResults(last.getBodyBitLength(), last.getPacketDataBitLength(),
                last.getPacketDivisionSize(), lightData);
        assertEquals(1, lightLinks.size());
        JSONArray links = lightLinks.get(0).getLinks();
        assertEquals(1, links.length());
        assertEquals("https://ja.example/1234", links.getJSONObject(0).getString("redirectURI"));
        // decodeInfo reports 1 for a light ID; the service was registered for both 1 and 2.
        assertEquals(1, links.getJSONObject(0).getJSONObject("decodeInfo").getInt("decodeType"));
        // The server's internalNote field does not reach the returned link.
        assertFalse(links.getJSONObject(0).has("internalNote"));

        Map<String, Object> frameData = new HashMap<>();
        frameData.put("ID", frameId.getId());
        frameData.put("SUB_ID", frameId.getSubId());
        frameData.put("decodeType", DecodeType.FrameID);
        // A frame ID passes 0 for both the packet data length and the division size.
        JSONArray frameLinks = converter.decodeResults(frameId.getBodyBitLength(), 0, 0, frameData).get(0).getLinks();
        assertEquals(1, frameLinks.length());
        assertEquals("https://ja.example/567-2", frameLinks.getJSONObject(0).getString("redirectURI"));
        assertEquals("2", frameLinks.getJSONObject(0).getJSONObject("decodeInfo").getString("idBranchNo"));

        // LinkRayActivity's SDKEventListener gets them, without the system id, and returns them as its result
        // (once its SDK has answered the resume: the licence is refused).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // setup runs the activity through create, start and resume. awaitDialog then waits for its
        // dialog, so the SDK has answered before any links are delivered.
        ActivityController<LinkRayActivity> screen = Robolectric.buildActivity(LinkRayActivity.class).setup();
        LinkRayActivityTest.awaitDialog();
        // The SDK object is read from the activity's private sdkManager field, so links can be
        // delivered without a real decode.
        SDKCore core = ReflectionHelpers.getField(screen.get(), "sdkManager");
        // Delivers the light ID links, which still carry systemID, with result code OK.
        core.deliverLinks(DecodeControllerBase.ConvertResultCode.OK, links, null);
        assertTrue(screen.get().isFinishing());
        // Finishing with RESULT_OK shows that the delivered links ended the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // The activity returns the links as a JSON string extra.
        JSONArray result = new JSONArray(shadowOf(screen.get()).getResultIntent()
                .getStringExtra("FINISH_ACTIVITY_LINK_RAY"));
        assertEquals("https://ja.example/1234", result.getJSONObject(0).getString("redirectURI"));
        // The system ID is removed from what the activity returns.
        assertFalse(result.getJSONObject(0).has("systemID"));
        screen.destroy();
    }

    @Test
    public void controllerWithoutPreviewOrDecodeRefusesAndStaysFree() {
        ControllerConfig config = new ControllerConfig(app, "app", "");
        // The constructor is called by reflection, with an online authenticator built on a config
        // whose licence is empty.
        IDConvertDataFlowController controller = ReflectionHelpers.callConstructor(IDConvertDataFlowController.class,
                ClassParameter.from(Authenticator.class, Authenticator.create(config, SDKMode.Online)),
                ClassParameter.from(ControllerConfig.class, config), ClassParameter.from(SDKMode.class, SDKMode.Online));
        // A packet-detected callback with no decode running must not throw.
        controller.onChangePacketDetected(true);
        assertEquals(CameraError.OK, controller.initAR(null, app));
        // Run twice: a refusal must leave the controller unchanged, so the second round gives the
        // same errors.
        for (int i = 0; i < 2; i++) {
            // No decode was started, so stopping one is refused.
            assertEquals(CameraError.DecodeAlreadyStopped, controller.stopDecode());
            // Starting a decode is refused with PreviewAlreadyStopped because no preview is
            // running.
            assertEquals(CameraError.PreviewAlreadyStopped, controller.startDecode(ScanMode.LinkConvert,
                    new RectF(0, 0, W, H), new DecodeConfiguration(), null, null, null, null));
            // startAR with a marker string meets the same preview check.
            assertEquals(CameraError.PreviewAlreadyStopped, controller.startAR(app, null, "marker:1", null, null));
            assertEquals(CameraError.PreviewAlreadyStopped, controller.stopPreview());
            // No AR was started, so stopAR reports ARAlreadyStopped.
            assertEquals(CameraError.ARAlreadyStopped, controller.stopAR());
        }
        // stopAll runs on the idle controller as the last step.
        controller.stopAll();
    }

    @Test
    public void targetViewRunsOneCountdownAndEndsItsLoopsWhenDetached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Created with a null attribute set and attached by setContentView, so it is in a window
        // when it draws.
        DefaultTargetView view = new DefaultTargetView(activity, null);
        activity.setContentView(view);
        // The draws go to an off-screen 200 by 200 bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        // Three draws during decoding: the progress stays for ten seconds after the last one.
        view.updateTarget(new RectF(10, 50, 90, 90), new SDKInfo(SupportStatus.Supported, DecodeType.LightID,
                StartupSequence.Standalone, true, CameraStatus.Decoding, null, null), 40, true);
        for (int i = 0; i < 3; i++) {
            view.draw(canvas);
            // These are real sleeps between draws. The main looper's clock moves only through
            // idleMainLooper below.
            Thread.sleep(200);
        }
        // Nine looper seconds later the progress still reads 40. Two more seconds (eleven in all)
        // bring it back to 0.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(40, (int) ReflectionHelpers.getField(view, "decodeProgress"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, (int) ReflectionHelpers.getField(view, "decodeProgress"));

        // The dot animation and the countdown end when the screen drops the view.
        view.updateTarget(new RectF(10, 50, 90, 90), new SDKInfo(SupportStatus.Supported, DecodeType.LightID,
                StartupSequence.Standalone, false, CameraStatus.Decoding, null, null), 40, true);
        view.draw(canvas);
        Thread.sleep(200);
        ((ViewGroup) view.getParent()).removeView(view);
        // Runs what is still queued after the detach. A next scheduled time of zero means no task
        // is left on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** The camera of the older API, which another app may hold, or which may refuse parameters. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        /**
         * These are static, so they carry over between tests; the test that sets them sets each
         * one back to false.
         */
        static boolean held;
        static boolean refusing;

        @Implementation
        protected static Camera open(int cameraId) {
            if (held) {
                // Thrown from open as if the camera service could not connect. The controller
                // reports this as FailToGetCameraDeviceResource.
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (refusing) {
                // Fails setParameters, which the controller reports as FailToSetupCaptureSession.
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    /** A preview listener that puts what it hears in results. */
    static CameraController.PreviewListener previews(BlockingQueue<Object> results) {
        // Start and stop errors go into the same queue, so a test reads them in call order.
        return new CameraController.PreviewListener() {
            @Override
            public void onPreviewStarted(CameraError error, Map<String, String> previewInfo) {
                results.add(error);
            }

            @Override
            public void onPreviewStopped(CameraError error) {
                results.add(error);
            }
        };
    }

    /** A decode callback that puts what it hears in results; a stop as "stopped " and the error. */
    static CameraController.DecodeCallback decodes(BlockingQueue<Object> results) {
        return new CameraController.DecodeCallback() {
            @Override
            public void onDecodeStarted(CameraError error) {
                results.add(error);
            }

            @Override
            public void onDecodeStopped(CameraError error) {
                // The prefix tells a stop from a start, since both carry a CameraError.
                results.add("stopped " + error);
            }
        };
    }

    /** The next camera result, which the driver may post to the main thread. */
    static Object next(BlockingQueue<Object> results) throws InterruptedException {
        // Up to 100 rounds, each idling the main looper to run posted callbacks and then waiting
        // 100 ms: about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object result = results.poll(100, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result");
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void olderCameraApiPreviewsWithoutWhiteBalanceModesAndGetsOverAFailedStart() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0 with default info in the shadow of the older camera API.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        TextureView view = new TextureView(app);
        view.setSurfaceTexture(new SurfaceTexture(0));
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        CameraController.PreviewListener listener = previews(results);
        // The starts below fail through the HeldCamera shadow, so this FrameID controller drives
        // the older Camera API.
        CameraController camera = CameraController.getController(app, DecodeType.FrameID);
        // Robolectric's camera lists no white balance modes.
        camera.startPreview(1, null, view, listener, null);
        // The first start and its stop both report OK.
        assertEquals(CameraError.OK, next(results));
        camera.stopPreview();
        assertEquals(CameraError.OK, next(results));
        HeldCamera.held = true;
        camera.startPreview(1, null, view, listener, null);
        // The start that meets the held camera reports the error through the listener.
        assertEquals(CameraError.FailToGetCameraDeviceResource, next(results));
        HeldCamera.held = false;
        HeldCamera.refusing = true;
        camera.startPreview(1, null, view, listener, null);
        assertEquals(CameraError.FailToSetupCaptureSession, next(results));
        HeldCamera.refusing = false;
        // With both flags cleared a start succeeds again, so neither failure left the controller
        // unusable.
        camera.startPreview(1, null, view, listener, null);
        assertEquals(CameraError.OK, next(results));
        camera.stopPreview();
        assertEquals(CameraError.OK, next(results));
    }

    /** The ISO of the camera2 driver's decode request, once it is the one given (or after 5 s). */
    static int decodeIso(CameraController camera, int expected) throws InterruptedException {
        // Reads the private decodeRequest every 100 ms for up to 50 tries and stops as soon as its
        // SENSOR_SENSITIVITY equals expected. Otherwise it returns the last value read.
        Integer iso = null;
        for (int i = 0; i < 50 && !Integer.valueOf(expected).equals(iso); i++) {
            Thread.sleep(100);
            iso = ReflectionHelpers.<CaptureRequest>getField(camera, "decodeRequest").get(CaptureRequest.SENSOR_SENSITIVITY);
        }
        return iso;
    }

    /** A back camera for camera2, with its parameters. */
    CameraDriver camera2() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A back-facing camera with its sensor turned 90 degrees, added to the CameraManager
        // shadow as id 0.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // The driver parameters: the frame size plus a preview exposure rate of 100 and a decode
        // exposure rate of 1000.
        return CameraDriver.create(new JSONObject().put("WIDTH", W).put("HEIGHT", H)
                .put("PREVIEW_EXPOSURE_RATE", 100).put("DECODE_EXPOSURE_RATE", 1000), 1);
    }

    @Test
    public void camera2DriverShowsDecodeFramesAsPreviewWhenAsked() throws Exception {
        CameraDriver parameters = camera2();
        TextureView view = new TextureView(app);
        view.setSurfaceTexture(new SurfaceTexture(0));
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        CameraController camera = CameraController.getController(app, DecodeType.LightID);
        camera.startPreview(1, parameters, view, previews(results), null);
        assertEquals(CameraError.OK, next(results));
        // An empty frame consumer. SHOW_LIGHT_ID_DECODE_IMAGE_CONFIGURATION asks for the decode
        // frames to be shown as the preview.
        camera.startDecodeWithConfig(decodes(results), frame -> { },
                DecodeConfiguration.SHOW_LIGHT_ID_DECODE_IMAGE_CONFIGURATION);
        assertEquals(CameraError.OK, next(results));
        // containsTarget is hidden in CaptureRequest, so it is called by reflection. It is true
        // when the decode request also feeds the preview surface.
        assertTrue(ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(camera, "decodeRequest"),
                "containsTarget", ClassParameter.from(Surface.class, ReflectionHelpers.getField(camera, "previewSurface"))));
        camera.stopDecode();
        assertEquals("stopped " + CameraError.OK, next(results));
        camera.stopPreview();
        assertEquals(CameraError.OK, next(results));
    }

    @Test
    public void camera2DriverTakesTheDecodersIsoAndReleasesEachHungCamera() throws Exception {
        CameraDriver parameters = camera2();
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        CameraController.DecodeCallback callback = decodes(results);
        // Calibration hooks that do nothing; only the decode callback's reports are checked.
        CameraController.CaptureOptions calibration = new CameraController.CaptureOptions() {
            @Override
            public void saveCalibration(long skew) {
            }

            @Override
            public void cancel() {
            }
        };
        // CaptureFailure has no public constructor, so one with REASON_ERROR and a null request is
        // built by reflection and reused for every failure.
        CaptureFailure failure = ReflectionHelpers.callConstructor(CaptureFailure.class,
                ClassParameter.from(CaptureRequest.class, null), ClassParameter.from(int.class, CaptureFailure.REASON_ERROR),
                ClassParameter.from(boolean.class, false), ClassParameter.from(int.class, 0),
                ClassParameter.from(long.class, 0L), ClassParameter.from(String.class, null));
        CameraController camera = CameraController.getController(app, DecodeType.LightID);
        // Two sessions on one controller: the second shows that decoding starts again after a hang
        // released the camera.
        for (int session = 0; session < 2; session++) {
            camera.startDecodeForInitialization(1, parameters, callback, calibration);
            assertEquals(CameraError.OK, next(results));
            // Each session's capture callback is read from the controller, so captures can be
            // completed or failed by hand.
            CameraCaptureSession.CaptureCallback captures = ReflectionHelpers.getField(camera, "captureCallback");
            if (session == 0) {
                // ISO 150 comes back rounded to 200; the decoder's next ISO is taken then.
                camera.setDecodeIso(150);
                // Waits until the decode request carries 150.
                assertEquals(150, decodeIso(camera, 150));
                // A completed capture reporting ISO 150, with 1 ms exposure time and frame
                // duration and zero skew.
                captures.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW, 0L).set(CaptureResult.SENSOR_EXPOSURE_TIME, 1000000L)
                        .set(CaptureResult.SENSOR_FRAME_DURATION, 1000000L).set(CaptureResult.SENSOR_SENSITIVITY, 150).build());
                // After that result, the new decoder ISO of 400 must reach the decode request too.
                camera.setDecodeIso(400);
                assertEquals(400, decodeIso(camera, 400));
            }
            // More than 90 failed captures in a row: the camera hangs, and is released.
            for (int i = 0; i <= 90; i++) {
                // i runs from 0 to 90, giving 91 failures in a row, one more than 90.
                captures.onCaptureFailed(null, null, failure);
            }
            // The hang ends the decode, and the stop reports RuntimeErrorIsOccurred.
            assertEquals("stopped " + CameraError.RuntimeErrorIsOccurred, next(results));
        }
        // Each session's threads end with its release.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to a second for each thread with one of these names, then requires that it
            // has ended.
            if (thread.getName().equals("ImageReaderThread") || thread.getName().equals("CaptureSessionThread")) {
                thread.join(1000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}

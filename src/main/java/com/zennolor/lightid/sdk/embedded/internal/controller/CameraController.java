/*
 * Abstract camera layer. getController picks a driver subclass and builds it by class name, and
 * the static helpers read camera ids, decode settings and display rotation. A subclass runs
 * preview, decode, the calibration decode and AR, and reports each outcome through the notify
 * helpers. The preview and decode helpers give back the one permit of operationLock and clear busy
 * before calling the stored listener. A refused request, ending in OperatingOtherRequest or
 * CameraAccessNotPermitted, ends without giving a permit back.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ARSupport;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import logging.Logger;

/**
 * The camera under the decode controller: preview into a TextureView, frames to a decode
 * listener, and the calibration decode. The drivers (camera2 and the older camera API) are built
 * by class name, as the SDK builds its other parts.
 */
public abstract class CameraController {
    private static final String TAG = "CameraController";
    private static final String STANDARD_DRIVER =
            "com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.StandardCameraDriver";
    private static final String LEGACY_DRIVER =
            "com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.LegacyCameraDriver";

    /**
     * Shared result of every camera operation. SDKCore maps each value to an app code, and
     * ARViewIsNotAvailable, WrongParameter and UnsupportedARProcessAPI all fall to its
     * unknown-error code.
     */
    public enum CameraError {
        OK, CameraAccessNotPermitted, OperatingOtherRequest, PreviewViewIsNotAvailable,
        FailToGetCameraDeviceResource, FailToConfigureCaptureSession, FailToSetupCaptureSession,
        PreviewAlreadyStopped, DecodeAlreadyStarted, DecodeAlreadyStopped, NoCameraResource,
        NotEnoughDeviceResource, ARAlreadyStarted, ARAlreadyStopped, ARViewIsNotAvailable, WrongParameter,
        RuntimeErrorIsOccurred, UnsupportedARProcessAPI
    }

    /**
     * The driver's state, held in status. DecodingForInitialization is the calibration decode, and
     * ARProcessing is set by startARMode.
     */
    public enum CameraStatus2 {
        NotInitialized, Previewing, PreviewingAndDecoding, Decoding, DecodingForInitialization, ARProcessing
    }

    /** How configuring a capture session ended. */
    public enum DecodeFrameResult {
        Closed, ConfigureFailed, Configured
    }

    /** One camera frame in YUV planes, with the decode scope and ISO it was taken with. */
    public static class ImageFrame {
        public byte[] data;
        public int iso;
        public int width;
        public int height;
        public int yPlaneSize;
        public int uPlaneSize;
        public int vPlaneSize;
        public int yRowStride;
        public int uvRowStride;
        public int uvPixelStride;
        public int scopeX;
        public int scopeY;
        public int scopeWidth;
        public int scopeHeight;
        public int decodeScopeFlipped;
    }

    /**
     * Carries the CameraError that a failed capture-session step ends in. The constructor leaves
     * error unset, so the code that throws must fill it.
     */
    public static class CaptureSessionException extends Exception {
        public CameraError error;

        public CaptureSessionException() {
        }
    }

    public interface PreviewListener {
        void onPreviewStarted(CameraError error, Map<String, String> previewInfo);

        void onPreviewStopped(CameraError error);
    }

    public interface DecodeCallback {
        void onDecodeStarted(CameraError error);

        void onDecodeStopped(CameraError error);
    }

    public interface DecodeResultListener {
        void onImageAvailable(ImageFrame frame);
    }

    public interface ARListener {
        void onArStarted(CameraError error);

        void onArStopped(CameraError error);
    }

    public interface SurfaceCallback {
    }

    /**
     * Given to the calibration decode: saveCalibration receives a skew value, and cancel ends the
     * calibration.
     */
    public interface CaptureOptions {
        void saveCalibration(long skew);

        void cancel();
    }

    protected final Context context;
    protected TextureView textureView;
    protected PreviewListener previewListener;
    /**
     * Filled by the driver while a preview starts. notifyPreviewResult sends a copy, so the map
     * the listener holds does not change afterwards.
     */
    protected final Map<String, String> previewInfo = new HashMap<>();
    protected DecodeCallback decodeCallback;
    protected DecodeResultListener decodeResultListener;
    protected ARListener arListener;
    protected ExecutorService executor;
    protected ExecutorService arExecutor;
    protected final Object arExecutorLock = new Object();
    /** Set while an operation holds operationLock; the notify helpers give the permit back. */
    protected volatile boolean busy;
    /**
     * One permit for the operation in flight. The preview and decode notify helpers give it back
     * through endOperation.
     */
    protected Semaphore operationLock = new Semaphore(1);
    /**
     * volatile, so a status written on one thread is seen by the others without locking.
     */
    protected volatile CameraStatus2 status = CameraStatus2.NotInitialized;
    /** Where the preview listener hears the outcome of a start: the main thread. */
    protected final Handler previewHandler = new Handler(Looper.getMainLooper());

    protected CameraController(Context context) {
        this.context = context;
    }

    /**
     * The driver for a decode type: light IDs on camera2 (StandardCameraDriver, with calibration
     * and ISO control), frame IDs on the older camera API (LegacyCameraDriver, which reports the
     * frame size frame-ID decoding needs).
     */
    public static CameraController getController(Context context, DecodeType decodeType) {
        // Any decode type other than FrameID, null included, gets the camera2 driver.
        String name = DecodeType.FrameID.equals(decodeType) ? LEGACY_DRIVER : STANDARD_DRIVER;
        try {
            Constructor<? extends CameraController> constructor = Class.forName(name)
                    .asSubclass(CameraController.class).getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            return constructor.newInstance(context);
        } catch (Exception | LinkageError e) {
            Logger.error(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
    }

    /** The camera ids per facing, as camera2 lists them: index 0 the front cameras, 1 the back ones. */
    public static List<List<String>> getCameraIds(Context context, DecodeType decodeType) {
        // Both lists exist even when listing fails, so callers can always index 0 and 1. Cameras
        // whose facing is neither front nor back, or is unknown, are left out.
        List<List<String>> ids = new ArrayList<>();
        ids.add(new ArrayList<>());
        ids.add(new ArrayList<>());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    ids.get(0).add(id);
                } else if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    ids.get(1).add(id);
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            // The error is logged, and the ids collected before it are still returned.
            Logger.error(TAG, e);
        }
        return ids;
    }

    /**
     * The decode settings per camera facing: index 0 the front camera, 1 the back one; each lists
     * the decode brightness modes, the preferred first.
     */
    public static List<List<String>> getDecodeSettings(Context context, DecodeType decodeType) {
        List<List<String>> settings = new ArrayList<>();
        // Example: LightID gives [[AUTO], [LOW, AUTO]], and any other type gives [[AUTO], [AUTO]].
        settings.add(Arrays.asList("AUTO"));
        settings.add(DecodeType.LightID.equals(decodeType) ? Arrays.asList("LOW", "AUTO") : Arrays.asList("AUTO"));
        return settings;
    }

    /** The index of a brightness mode of {@link #getDecodeSettings}: AUTO 0, LOW 1, HIGH 2. */
    public static int getDecodeIndex(Context context, String mode) {
        // An unlisted mode gives 0, the AUTO index, because max raises indexOf's -1 to 0. Example:
        // LOW gives 1, and an unknown name gives 0.
        return Math.max(0, Arrays.asList("AUTO", "LOW", "HIGH").indexOf(mode));
    }

    /**
     * The rotation (0, 90, 180, 270) that shows a camera's frames upright on the display: from the
     * camera's sensor orientation, its facing, and the display's rotation.
     */
    public static int getDisplayOrientation(Context context, String cameraId) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        // This uses the older Camera API, so cameraId has to be a numeric index; a non-numeric id
        // throws NumberFormatException.
        android.hardware.Camera.getCameraInfo(Integer.parseInt(cameraId), info);
        android.view.WindowManager windowManager =
                (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3, and multiplying by 90 turns it into degrees.
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so its sum is negated. Example: orientation 270 with the
            // display at 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: the sensor angle minus the display angle, kept within 0 to 359. Example:
        // orientation 90 gives 90 with the display at 0 and 0 with the display at 90.
        return (info.orientation - degrees + 360) % 360;
    }

    protected boolean hasCameraPermission() {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Gives the operation's permit back, unless the operation never took it (refused or not permitted). */
    private void endOperation(CameraError error) {
        // The availablePermits check keeps release from adding a second permit when none was
        // taken, which would let two operations run at once.
        if (error != CameraError.OperatingOtherRequest && error != CameraError.CameraAccessNotPermitted
                && operationLock.availablePermits() == 0) {
            operationLock.release();
        }
        // busy is cleared even for refused requests.
        busy = false;
    }

    protected void notifyPreviewResult(final CameraError error, Handler handler) {
        // The permit is given back before the listener hears the result, so the listener can start
        // the next operation at once.
        endOperation(error);
        final PreviewListener listener = previewListener;
        if (listener == null) {
            return;
        }
        final Map<String, String> info = new HashMap<>(previewInfo);
        // With a handler, such as previewHandler, the listener runs later on that handler's
        // thread; without one it runs on the calling thread before this returns.
        if (handler != null) {
            handler.post(() -> listener.onPreviewStarted(error, info));
        } else {
            listener.onPreviewStarted(error, info);
        }
    }

    protected void notifyPreviewStopped(CameraError error) {
        // Same order as the preview result: the permit is given back first, then the listener is
        // called on the calling thread.
        endOperation(error);
        if (previewListener != null) {
            previewListener.onPreviewStopped(error);
        }
    }

    protected void notifyDecodeResult(CameraError error) {
        // The permit is given back before onDecodeStarted, including when the decode failed to
        // start.
        endOperation(error);
        if (decodeCallback != null) {
            decodeCallback.onDecodeStarted(error);
        }
    }

    protected void notifyDecodeStopped(CameraError error) {
        endOperation(error);
        if (decodeCallback != null) {
            decodeCallback.onDecodeStopped(error);
        }
    }

    /**
     * AR outcomes do not touch operationLock or busy; only the listener is called.
     */
    protected void notifyARResult(CameraError error) {
        if (arListener != null) {
            arListener.onArStarted(error);
        }
    }

    protected void notifyARStopped(CameraError error) {
        if (arListener != null) {
            arListener.onArStopped(error);
        }
    }

    /** An AR job's result (ARSupport.initialize/start) as a camera error. */
    protected CameraError toCameraError(int result) {
        // Example: 0 or 2 give OK, -1 gives UnsupportedARProcessAPI, and -5 gives
        // RuntimeErrorIsOccurred.
        if (result >= 0) {
            return CameraError.OK;
        }
        return result == -1 ? CameraError.UnsupportedARProcessAPI : CameraError.RuntimeErrorIsOccurred;
    }

    /** The display turned; drivers that draw the preview themselves follow it. */
    public void onOrientationChanged(int orientation) {
    }

    /** Frees what a driver holds beyond the camera. */
    public void releaseResources() {
    }

    /** Starts AR in a mode of ARSupport; this build has no AR engine, so AR cannot start. */
    protected CameraError startARMode(int mode) {
        if (!ARSupport.isAvailable()) {
            return CameraError.UnsupportedARProcessAPI;
        }
        // status is set before the listener is told, so a listener reading it sees ARProcessing.
        status = CameraStatus2.ARProcessing;
        notifyARResult(CameraError.OK);
        return CameraError.OK;
    }

    /**
     * Nothing is returned; the outcome reaches previewListener.
     */
    public abstract void startPreview(int cameraIndex, CameraDriver driver, TextureView textureView,
                                      PreviewListener previewListener, SurfaceCallback surfaceCallback);

    public abstract void stopPreview();

    public abstract CameraStatus2 getStatus();

    public abstract void setStatus(CameraStatus2 status);

    /**
     * Frames reach resultListener as ImageFrame objects, and start and stop outcomes reach
     * decodeCallback.
     */
    public abstract void startDecodeWithConfig(DecodeCallback decodeCallback, DecodeResultListener resultListener,
                                               DecodeConfiguration configuration);

    /**
     * The calibration decode takes its own camera index and driver; its outcome reaches
     * decodeCallback, and captureOptions receives the calibration result.
     */
    public abstract void startDecodeForInitialization(int cameraIndex, CameraDriver driver,
                                                      DecodeCallback decodeCallback, CaptureOptions captureOptions);

    public abstract void stopDecode();

    public abstract void stopDecodeForInitialization();

    public abstract void startARProcessing(String targetName, ARListener arListener);

    public abstract void stopARProcessing();

    /** The ISO the decoder recommends for the next frames. */
    public abstract void setDecodeIso(int iso);

    public abstract boolean hasHighResolutionCamera();
}

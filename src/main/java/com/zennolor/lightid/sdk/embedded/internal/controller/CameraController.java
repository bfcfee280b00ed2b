package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

    public enum CameraError {
        OK, CameraAccessNotPermitted, OperatingOtherRequest, PreviewViewIsNotAvailable,
        FailToGetCameraDeviceResource, FailToConfigureCaptureSession, FailToSetupCaptureSession,
        PreviewAlreadyStopped, DecodeAlreadyStarted, DecodeAlreadyStopped, NoCameraResource,
        NotEnoughDeviceResource, ARAlreadyStarted, ARAlreadyStopped, ARViewIsNotAvailable, WrongParameter,
        RuntimeErrorIsOccurred, UnsupportedARProcessAPI
    }

    public enum CameraState {
        NotInitialized, Previewing, PreviewingAndDecoding, Decoding, DecodingForInitialization, ARProcessing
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

    public static class CaptureSessionException extends Exception {
        public final CameraError error;

        public CaptureSessionException(CameraError error) {
            super(String.valueOf(error));
            this.error = error;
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

    public interface CaptureOptions {
        void saveCalibration(long skew);

        void cancel();
    }

    protected final Context context;

    protected CameraController(Context context) {
        this.context = context;
    }

    /** The driver for this device: camera2 where the SDK runs on it, else the older camera API. */
    public static CameraController getController(Context context, DecodeType decodeType) {
        for (String name : new String[]{STANDARD_DRIVER, LEGACY_DRIVER}) {
            try {
                Constructor<? extends CameraController> constructor = Class.forName(name)
                        .asSubclass(CameraController.class).getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                return constructor.newInstance(context);
            } catch (Exception | LinkageError e) {
                Logger.error(TAG, e);
            }
        }
        throw new RuntimeException("Unsupported!!");
    }

    /**
     * The decode settings per camera facing: index 0 the front camera, 1 the back one; each lists
     * the decode brightness modes, the preferred first.
     */
    public static List<List<String>> getDecodeSettings(Context context, DecodeType decodeType) {
        List<List<String>> settings = new ArrayList<>();
        settings.add(Arrays.asList("AUTO"));
        settings.add(DecodeType.LightID.equals(decodeType) ? Arrays.asList("LOW", "AUTO") : Arrays.asList("AUTO"));
        return settings;
    }

    /** The index of a brightness mode of {@link #getDecodeSettings}: AUTO 0, LOW 1, HIGH 2. */
    public static int getDecodeIndex(Context context, String mode) {
        return Math.max(0, Arrays.asList("AUTO", "LOW", "HIGH").indexOf(mode));
    }

    protected boolean hasCameraPermission() {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public abstract void startPreview(int cameraFacing, CameraDriver driver, TextureView textureView,
                                      PreviewListener previewListener, SurfaceCallback surfaceCallback);

    public abstract void stop();

    public abstract void startDecode(DecodeCallback decodeCallback, DecodeResultListener resultListener,
                                     DecodeConfiguration configuration);

    public abstract void startDecode(int cameraFacing, CameraDriver driver, DecodeCallback decodeCallback,
                                     CaptureOptions captureOptions);

    public abstract void stopDecoding();

    public abstract void startAR(String targetName, ARListener arListener);

    public abstract void stopAR();

    public abstract CameraState getState();

    public abstract void setState(CameraState state);

    public abstract void pushFrame(byte[] frame);

    public abstract boolean isSupported();
}

/*
 * Drives the device camera through the older android.hardware.Camera API for a controller that
 * previews, decodes frames or feeds them to AR. Each public request is queued on a single-thread
 * executor and must first win operationLock with tryAcquire, so a request that arrives while the
 * lock is held gets OperatingOtherRequest instead of waiting. The status field then decides which
 * transitions are allowed: Previewing can move to decoding or AR and back, and only Previewing can
 * be stopped. startPreview opens camera 0, picks an NV21 preview size and installs a per-frame
 * callback that re-triggers autofocus, hands raw frames to decodeResultListener while decoding,
 * and copies frames to a second executor for native RGB conversion and ARSupport while AR runs.
 * startARProcessing depends on previewSize, rgbWidth and rgbHeight, which startPreview sets first.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ARSupport;

import logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera driver that keeps one opened Camera, its parameters and a ring of four preview buffers
 * from startPreview until stopPreview releases the camera.
 */
class LegacyCameraDriver extends CameraController {

    static {
        // Loads the native library behind the three native methods below when the class is
        // initialised; if the library is missing, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("NV21toRGB");
    }
    private Camera camera;

    private int cameraId;
    private Camera.Parameters parameters;
    private Camera.Size previewSize;
    private int rgbWidth;
    private int rgbHeight;
    private SurfaceTexture surfaceTexture;
    /**
     * Wall-clock milliseconds when the last autofocus finished; 0 lets the first eligible frame
     * start a focus at once.
     */
    private long lastAutoFocusTime;
    /**
     * True from the moment autoFocus is called until its callback runs, so frames in between do
     * not start a second focus.
     */
    private boolean autoFocusing;
    private boolean focusSucceeded;
    /**
     * Set by startPreview only when FOCUS_MODE_AUTO is accepted; the preview callback clears it if
     * autoFocus throws, which stops the focus loop until the next startPreview.
     */
    private boolean autoFocusEnabled;
    private Camera.PreviewCallback previewCallback;
    /**
     * Created on the first startPreview with four NV21 buffers sized for that preview and kept for
     * later starts; it is also the monitor in queueCallbackBuffer, so it must exist before the
     * first call there.
     */
    private List<byte[]> callbackBuffers = null;
    /**
     * Index of the next buffer to hand to the camera, cycling 0, 1, 2, 3, 0.
     */
    private int bufferIndex = 0;
    /** The AR frame conversion last submitted; the next frame is converted once it is done. */
    private Future<?> arFrameTask;

    /**
     * カメラドライバーのコンストラクタです。
     *
     * @param context アプリケーションコンテキスト
     */
    @Keep
    protected LegacyCameraDriver(Context context) {
        super(context);
        status = CameraStatus2.NotInitialized;
        // One permit, taken with tryAcquire by each request, so requests never block on it.
        operationLock = new Semaphore(1);
        // A single thread runs queued requests one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Prepares the native NV21-to-RGB conversion from the preview size to the destination size;
     * startARProcessing calls it before AR starts so that convertToRGB has a set-up converter.
     */
    private static native void setUpConverter(int srcWidth, int srcHeight, int destWidth, int destHeight);

    /**
     * Returns the converted frame as a new array; it is called only from tasks on arExecutor, one
     * at a time.
     */
    private static native byte[] convertToRGB(byte[] nv21);

    /**
     * Tears down the converter; stopARProcessing calls it only after arExecutor has stopped, so no
     * conversion is running.
     */
    private static native void cleanUpConverter();

    private void queueCallbackBuffer(Camera camera) {
        synchronized (callbackBuffers) {
            // Trace: startPreview queues buffers 0 and 1 (index becomes 2); the frame in buffer 0
            // then queues buffer 2, the frame in buffer 1 queues buffer 3, the frame in buffer 2
            // queues buffer 0 again, so a delivered buffer is refilled two frames after its
            // callback.
            camera.addCallbackBuffer(callbackBuffers.get(bufferIndex++));
            // The wrap at 4 matches the four buffers created in startPreview; the two numbers must
            // change together.
            if (bufferIndex >= 4) {
                bufferIndex = 0;
            }
        }
    }

    /**
     * Returns false when there is no camera or the mode is not supported. Otherwise the mode is
     * applied to the camera at once from a freshly read copy of its parameters, and set in the
     * parameters field too, which startPreview applies next.
     */
    private boolean trySetFocusMode(String mode) {
        if (camera == null) {
            return false;
        }
        // This local copy shadows the field; the field is updated separately below so that
        // startPreview's later camera.setParameters(parameters) keeps the chosen mode instead of
        // restoring the old one.
        Camera.Parameters parameters = camera.getParameters();
        for (String supportedMode : parameters.getSupportedFocusModes()) {
            if (supportedMode.equals(mode)) {
                parameters.setFocusMode(mode);
                camera.setParameters(parameters);
                LegacyCameraDriver.this.parameters.setFocusMode(mode);
                return true;
            }
        }
        return false;
    }

    /**
     * プレビューを開始します。
     *
     * @param cameraId カメラID
     * @param driver カメラドライバー
     * @param previewView プレビューを表示するTextureViewオブジェクト
     * @param previewListener プレビューリスナーオブジェクト
     * @param surfaceCallback SurfaceTextureコールバック
     */
    @Override
    public void startPreview(int cameraId, CameraDriver driver, TextureView previewView, PreviewListener previewListener, SurfaceCallback surfaceCallback) {
        // Both fields are stored on the caller's thread at once, before the queued task runs or
        // checks anything.
        textureView = previewView;
        this.previewListener = previewListener;
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // A missing permission is reported before operationLock is tried, so this failure
                // never takes the lock.
                if (!hasCameraPermission()) {
                    notifyPreviewResult(CameraError.CameraAccessNotPermitted, previewHandler);
                } else if (!operationLock.tryAcquire()) {
                    notifyPreviewResult(CameraError.OperatingOtherRequest, previewHandler);
                } else {
                    busy = true;
                    // Autofocus state is reset for each new session, so a focus loop disabled in
                    // an earlier session is not carried over.
                    lastAutoFocusTime = 0;
                    autoFocusing = false;
                    focusSucceeded = false;
                    autoFocusEnabled = false;
                    // Checked after the lock is taken; a null or not-yet-available TextureView has
                    // no SurfaceTexture to preview into.
                    if ((textureView == null) || (!textureView.isAvailable())) {
                        notifyPreviewResult(CameraError.PreviewViewIsNotAvailable, previewHandler);
                    } else {
                        // The cameraId argument is not used. Camera 0 is always opened, which
                        // matches hasHighResolutionCamera querying only camera 0.
                        LegacyCameraDriver.this.cameraId = 0;
                        try {
                            camera = Camera.open(LegacyCameraDriver.this.cameraId);
                        } catch (RuntimeException e) {
                            // Thrown when the camera is in use or cannot be reached.
                            Logger.error("LegacyCameraDriver", e);
                            notifyPreviewResult(CameraError.FailToGetCameraDeviceResource, previewHandler);
                            return;
                        }

                        // A null camera is reported with the same error as a failed open.
                        if (camera == null) {
                            notifyPreviewResult(CameraError.FailToGetCameraDeviceResource, previewHandler);
                        } else {
                            try {
                                parameters = camera.getParameters();
                                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                                Camera.Size optimalSize = null;
                                // Only sizes whose width is a multiple of 16 are considered; the
                                // smallest one that is at least 1920x1080 wins, or the largest one
                                // if none reaches that. Example: with 1280x720, 1920x1080 and
                                // 3840x2160, 1280x720 is taken first, 1920x1080 replaces it as the
                                // first FullHD size, and 3840x2160 has more pixels, so 1920x1080
                                // stays.
                                for (final Camera.Size size : sizes) {
                                    // For example 1920 & 0x0F is 0 and is kept, while 1000 & 0x0F
                                    // is 8 and is skipped.
                                    if ((size.width & 0x0F) == 0) {   // Handle only those widths which can be divided by 16
                                        if (optimalSize == null) {
                                            optimalSize = size;
                                        }
                                        // if current optimalSize is below FullHD and size is at least FullHD
                                        if (((optimalSize.width < 1920) || (optimalSize.height < 1080))
                                                && (size.width >= 1920) && (size.height >= 1080)) {
                                            optimalSize = size;
                                        } // if current optimalSize is at least FullHD and size is below FullHD
                                        else if ((optimalSize.width >= 1920) && (optimalSize.height >= 1080)
                                                && ((size.width < 1920) || (size.height < 1080))) {
                                            // do nothing here
                                        } else if ((optimalSize.width >= 1920) && (optimalSize.height >= 1080)) {
                                            // both at least FullHD: prefer the one with fewer pixels
                                            if (size.width * size.height < optimalSize.width * optimalSize.height) {
                                                optimalSize = size;
                                            }
                                        } else {
                                            // both below FullHD: swap if one maximizes pixel spaces
                                            if (size.width * size.height > optimalSize.width * optimalSize.height) {
                                                optimalSize = size;
                                            }
                                        }
                                    }
                                }
                                // No listed size has a width divisible by 16; the exception is
                                // caught below, which releases the camera and reports
                                // FailToConfigureCaptureSession.
                                if (optimalSize == null) {
                                    CaptureSessionException exception = new CaptureSessionException();
                                    exception.error = CameraError.FailToConfigureCaptureSession;
                                    throw exception;
                                }
                                previewSize = optimalSize;
                                parameters.setPreviewSize(previewSize.width, previewSize.height);

                                // The chosen frame size is published as strings under these two
                                // keys.
                                previewInfo.put("FRAME_WIDTH", String.valueOf(previewSize.width));
                                previewInfo.put("FRAME_HEIGHT", String.valueOf(previewSize.height));

                                float targetOffset = 0;
                                // With targetOffset 0 the quotient is 0, so ev is 0 clamped into
                                // [min, max]; with a step of 0 the division gives NaN, and (int)
                                // NaN is 0, so ev is still 0.
                                int ev = Math.max(Math.min((int)(targetOffset / parameters.getExposureCompensationStep()),
                                        parameters.getMaxExposureCompensation()),
                                        parameters.getMinExposureCompensation());
                                parameters.setExposureCompensation(ev);

                                // Auto white balance is preferred, with fluorescent as the
                                // fallback. When neither is supported, or the camera lists no
                                // modes (null), the current setting is kept. The value is only set
                                // when it differs from the current one.
                                List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();
                                String whiteBalance = parameters.getWhiteBalance();

                                if(whiteBalanceModes != null && whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                                    if(!Camera.Parameters.WHITE_BALANCE_AUTO.equals(whiteBalance)) {
                                        parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                                    }
                                } else {
                                    if(whiteBalanceModes != null && whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
                                        if(!Camera.Parameters.WHITE_BALANCE_FLUORESCENT.equals(whiteBalance)) {
                                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                                        }
                                    }
                                }

                                // NV21 stores 12 bits per pixel, which the callback buffers rely
                                // on: 1920x1080 needs 1920*1080*3/2 = 3,110,400 bytes.
                                parameters.setPreviewFormat(ImageFormat.NV21);
                                // With FOCUS_MODE_AUTO the preview callback drives focus itself;
                                // continuous-video mode focuses on its own, so the per-frame focus
                                // loop stays off.
                                if (trySetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                    autoFocusEnabled = true;
                                } else {
                                    autoFocusEnabled = false;
                                    trySetFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                                }
                                // Applies every setting collected in the parameters field,
                                // including the focus mode that trySetFocusMode also wrote into
                                // it.
                                camera.setParameters(parameters);
                                surfaceTexture = textureView.getSurfaceTexture();
                                camera.setPreviewTexture(surfaceTexture);

                                // The display orientation is also passed to ARSupport.setUp below.
                                final int orientation = CameraController.getDisplayOrientation(context, String.valueOf(LegacyCameraDriver.this.cameraId));
                                camera.setDisplayOrientation(orientation);

                                previewCallback = new Camera.PreviewCallback() {
                                    @Override
                                    public void onPreviewFrame(final byte[] data, Camera camera) {
                                        // Refocus runs only while a session is initialised and
                                        // AUTO focus is on: 3000 ms after a successful focus, 500
                                        // ms after a failed one. Example: a focus that failed at
                                        // 10,000 ms is retried on the first frame after 10,500 ms.
                                        if (status != CameraStatus2.NotInitialized && autoFocusEnabled) {
                                            if (!autoFocusing) {
                                                final long interval = (focusSucceeded) ? 3000 : 500;
                                                if (System.currentTimeMillis() - lastAutoFocusTime > interval) {
                                                    try {
                                                        // Set before the call so that frames arriving during
                                                        // the focus do not start another one.
                                                        autoFocusing = true;
                                                        camera.autoFocus(new Camera.AutoFocusCallback() {
                                                            @Override
                                                            public void onAutoFocus(boolean success, Camera camera) {
                                                                // The interval is measured from when the focus
                                                                // finishes, not from when it started.
                                                                lastAutoFocusTime = System.currentTimeMillis();
                                                                focusSucceeded = success;
                                                                autoFocusing = false;
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        // A throwing autoFocus turns the focus loop off for
                                                        // this session; startPreview clears the flags again.
                                                        autoFocusing = false;
                                                        autoFocusEnabled = false;
                                                    }
                                                }
                                            }
                                        }

                                        if (status == CameraStatus2.PreviewingAndDecoding
                                                || status == CameraStatus2.Decoding) {

                                            // The frame wraps the camera's own buffer without a
                                            // copy; the buffer is queued again at the end of this
                                            // callback and refilled two frames later.
                                            ImageFrame frame = new ImageFrame();
                                            frame.data = data;
                                            // For 1920x1080: Y plane 2,073,600 bytes, U plane
                                            // 1,036,799 and V plane 1,036,800; the chroma bytes
                                            // interleave in NV21, hence a row stride of the width
                                            // and a pixel stride of 2.
                                            frame.yPlaneSize = previewSize.width * previewSize.height;
                                            frame.uPlaneSize = previewSize.width * previewSize.height / 2 - 1;
                                            frame.vPlaneSize = previewSize.width * previewSize.height / 2;
                                            frame.yRowStride = previewSize.width;
                                            frame.uvRowStride = previewSize.width;
                                            frame.uvPixelStride = 2;
                                            if (decodeResultListener != null) {
                                                decodeResultListener.onImageAvailable(frame);
                                            }
                                        } else if (status == CameraStatus2.ARProcessing) {
                                            if (ARSupport.isRunning()) {
                                                // The check and the submit run under arExecutorLock, so
                                                // stopARProcessing cannot shut down and clear the
                                                // executor between them. One frame is converted at a
                                                // time, from its own copy, as the camera refills its
                                                // buffer two frames later; frames that arrive while
                                                // one converts are skipped.
                                                synchronized (arExecutorLock) {
                                                    if (arExecutor != null && !arExecutor.isShutdown()
                                                            && (arFrameTask == null || arFrameTask.isDone())) {
                                                        // The copy is needed because the camera refills the
                                                        // original buffer while the conversion may still be
                                                        // running.
                                                        final byte[] frameData = data.clone();
                                                        arFrameTask = arExecutor.submit(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                byte[] rgb_data = convertToRGB(frameData);
                                                                ImageFrame frame = new ImageFrame();
                                                                frame.data = rgb_data;
                                                                // With the fixed 640x480 size, yPlaneSize is
                                                                // 307,200, uPlaneSize 153,599 and vPlaneSize
                                                                // 153,600.
                                                                frame.yPlaneSize = rgbWidth * rgbHeight;
                                                                frame.uPlaneSize = rgbWidth * rgbHeight / 2 - 1;
                                                                frame.vPlaneSize = rgbWidth * rgbHeight / 2;
                                                                frame.yRowStride = rgbWidth;
                                                                frame.uvRowStride = rgbWidth;
                                                                frame.uvPixelStride = 2;
                                                                ARSupport.processFrame(rgb_data, rgbWidth, rgbHeight, frame.yPlaneSize, frame.uPlaneSize, frame.vPlaneSize, frame.yRowStride, frame.uvRowStride, frame.uvPixelStride);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                        // The buffer is queued on every frame whatever the status,
                                        // so the camera never runs out of buffers to fill.
                                        queueCallbackBuffer(camera);
                                    }
                                };

                                // Buffers are sized for the first preview only; later starts reuse
                                // them as they are.
                                if (callbackBuffers == null) {
                                    callbackBuffers = new ArrayList<byte[]>();
                                    for (int i = 0; i < 4; i++) {
                                        callbackBuffers.add(new byte[previewSize.width * previewSize.height * 3 / 2]);
                                    }
                                }
                                // Two buffers are handed to the camera before the callback is
                                // installed, so frames can start in buffers 0 and 1.
                                queueCallbackBuffer(camera);
                                queueCallbackBuffer(camera);

                                camera.setPreviewCallbackWithBuffer(previewCallback);

                                // The AR frame size is fixed here. startARProcessing passes these
                                // values to setUpConverter, so they must be set before AR starts.
                                rgbWidth = 640;
                                rgbHeight = 480;
                                // ARSupport receives the RGB size, the preview size and the
                                // display orientation before the preview starts, so AR can be
                                // started on any later frame.
                                ARSupport.setUp(rgbWidth, rgbHeight, previewSize.width, previewSize.height, orientation, 1);

                                // Status becomes Previewing only after startPreview succeeds; on
                                // any exception above it stays as it was.
                                camera.startPreview();
                                status = CameraStatus2.Previewing;
                                notifyPreviewResult(CameraError.OK, previewHandler);

                            } catch (IOException | RuntimeException e) {
                                Logger.error("LegacyCameraDriver", e);
                                // The camera is released so that a later startPreview can open it
                                // again. A RuntimeException comes from a parameter the camera
                                // rejects.
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }
                                notifyPreviewResult(CameraError.FailToSetupCaptureSession, previewHandler);
                            } catch (CaptureSessionException e) {
                                // Carries the error chosen where the exception was thrown,
                                // currently FailToConfigureCaptureSession.
                                Logger.error("LegacyCameraDriver", e);
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }
                                notifyPreviewResult(e.error, previewHandler);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * プレビュー画面に端末の向きが変わったことを通知します。
     *
     * @param orientation 端末の向き
     */
    @Override
    public void onOrientationChanged(int orientation) {
        //do nothing
    }

    /**
     * デバイスが持つカメラをチェックします。
     *
     * @return {@code true}：カメラがあります、{@code false}：カメラがありません
     */
    @Override
    public boolean hasHighResolutionCamera() {
        // Returns true whenever the package manager reports FEATURE_CAMERA.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            //カメラ1台のみ対応
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            return true;
        }
        // no camera on this device
        return false;
    }

    /**
     * プレビューを終了します。
     */
    @Override
    public void stopPreview() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError ce = CameraError.OK;
                // The same tryAcquire gate as startPreview; a busy driver reports
                // OperatingOtherRequest through notifyPreviewStopped.
                if (!operationLock.tryAcquire()) {
                    ce = CameraError.OperatingOtherRequest;
                } else {
                    busy = true;
                    // Only a plain preview can be stopped; any decoding or AR status reports
                    // DecodeAlreadyStarted, so decoding and AR must be stopped first.
                    if (status == CameraStatus2.Previewing) {
                        if (camera == null) {
                            ce = CameraError.PreviewAlreadyStopped;
                        } else {
                            // Order: AR state is reset, then the preview stops and the frame
                            // callback is removed before the camera is released, so no frame
                            // reaches a released camera.
                            ARSupport.reset();
                            camera.stopPreview();
                            camera.setPreviewCallbackWithBuffer(null);
                            try {
                                camera.setPreviewTexture(null);
                                surfaceTexture = null;
                            } catch (IOException e) {
                                Logger.error("LegacyCameraDriver", e);
                            }
                            camera.release();
                            camera = null;
                            try {
                                // Blocks the executor thread for one second after release, so
                                // every queued request waits and status reads Previewing until the
                                // sleep ends.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Logger.error("LegacyCameraDriver", e);
                            }
                            status = CameraStatus2.NotInitialized;
                        }
                    } else if (status == CameraStatus2.NotInitialized) {
                        ce = CameraError.PreviewAlreadyStopped;
                    } else {
                        ce = CameraError.DecodeAlreadyStarted;
                    }
                }
                notifyPreviewStopped(ce);
            }
        });
    }

    /**
     * デコードを開始します。
     *
     * <p>プレビューが開始されている必要があります。
     *
     * @param decodeCallback デコードコールバック
     * @param decodeResultListener デコード結果リスナー
     * @param configuration デコード設定オブジェクト
     */
    @Override
    public void startDecodeWithConfig(DecodeCallback decodeCallback, DecodeResultListener decodeResultListener, DecodeConfiguration configuration) {
        // The listeners are stored at once on the caller's thread, even if the queued request
        // later fails.
        this.decodeCallback = decodeCallback;
        this.decodeResultListener = decodeResultListener;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError ce = CameraError.OK;

                if (!operationLock.tryAcquire()) {
                    ce = CameraError.OperatingOtherRequest;
                } else {
                    busy = true;
                    if (camera == null) {
                        ce = CameraError.NoCameraResource;
                    } else {
                        // Decoding may start from plain preview or from AR; leaving ARProcessing
                        // stops frames going to AR, because the callback feeds AR only in that
                        // status.
                        if (status == CameraStatus2.Previewing || status == CameraStatus2.ARProcessing) {
                            status = CameraStatus2.PreviewingAndDecoding;
                        } else if (status == CameraStatus2.NotInitialized) {
                            ce = CameraError.PreviewAlreadyStopped;
                        } else {
                            ce = CameraError.DecodeAlreadyStarted;
                        }
                    }
                }
                notifyDecodeResult(ce);
            }
        });
    }

    /**
     * デコードを終了します。
     */
    @Override
    public void stopDecode() {
        executor.submit(new Runnable() {
            @Override
            public void run() {

                CameraError ce = CameraError.OK;
                if (!operationLock.tryAcquire()) {
                    ce = CameraError.OperatingOtherRequest;
                } else {
                    busy = true;
                    // Each decoding status returns to Previewing; in ARProcessing the result stays
                    // OK and the status is left unchanged.
                    if (status == CameraStatus2.PreviewingAndDecoding
                            || status == CameraStatus2.Decoding
                            || status == CameraStatus2.DecodingForInitialization) {
                        status = CameraStatus2.Previewing;
                    } else if (status == CameraStatus2.NotInitialized) {
                        ce = CameraError.PreviewAlreadyStopped;
                    } else if (status != CameraStatus2.ARProcessing) {
                        ce = CameraError.DecodeAlreadyStopped;
                    }
                }
                notifyDecodeStopped(ce);
            }
        });
    }

    /**
     * ARを開始します。
     *
     * <p>プレビューが開始されている必要があります。
     *
     * @param arParam ARパラメーター
     * @param arListener ARコールバック
     */
    @Override
    public void startARProcessing(String arParam, ARListener arListener) {
        this.arListener = arListener;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError ce = CameraError.OK;

                if (!operationLock.tryAcquire()) {
                    ce = CameraError.OperatingOtherRequest;
                } else {
                    busy = true;
                    if (camera == null) {
                        ce = CameraError.NoCameraResource;
                    } else {
                        // AR may start from plain preview or while decoding; in both cases a
                        // successful start replaces the status with ARProcessing, which stops
                        // frames reaching the decoder.
                        if (status == CameraStatus2.Previewing
                                || status == CameraStatus2.PreviewingAndDecoding
                                || status == CameraStatus2.Decoding) {

                            Runtime runtime = Runtime.getRuntime();
                            Logger.log(Logger.LogLevel.DEBUG, "LegacyCameraDriver", "<ARDebug> maxMem:" + runtime.maxMemory() + ",totalMem:"
                                    + runtime.totalMemory() + ",freeMem:" + runtime.freeMemory());

                            /* less than 500KB free and fewer than 3 CPUs */
                            if (runtime.freeMemory() < 500 * 1024 && runtime.availableProcessors() < 3) {
                                ce = CameraError.NotEnoughDeviceResource;
                            } else {
                                synchronized (arExecutorLock) {
                                    // The executor is created lazily and reused until
                                    // stopARProcessing shuts it down.
                                    if (arExecutor == null) {
                                        arExecutor = Executors.newSingleThreadExecutor();
                                    }
                                }

                                // Only a result of 1 goes on to set up the converter and start;
                                // every other result is mapped through toCameraError.
                                int arResult = ARSupport.initialize(arParam);
                                if (arResult == 1) {
                                    //convert
                                    setUpConverter(previewSize.width, previewSize.height, rgbWidth, rgbHeight);
                                    arResult = ARSupport.start();
                                    ce = toCameraError(arResult);
                                    if (ce == CameraError.OK) {
                                        // Status changes only when ARSupport.start maps to OK;
                                        // otherwise the converter is left set up and the status
                                        // stays as it was.
                                        status = CameraStatus2.ARProcessing;
                                    }
                                } else {
                                    ce = toCameraError(arResult);

                                }
                            }
                        } else if (status == CameraStatus2.ARProcessing) {
                            ce = CameraError.ARAlreadyStarted;
                        } else if (status == CameraStatus2.NotInitialized
                            || status == CameraStatus2.DecodingForInitialization) {
                            ce = CameraError.PreviewAlreadyStopped;
                        }
                    }
                }
                // On success no result is notified; the lock is released and busy cleared here. On
                // failure notifyARResult receives the error instead.
                if (!ce.equals(CameraError.OK)) {
                    notifyARResult(ce);
                } else {
                    operationLock.release();
                    busy = false;
                }
            }
        });
    }

    /**
     * ARを終了します。
     */
    @Override
    public void stopARProcessing() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError ce = CameraError.OK;

                if (!operationLock.tryAcquire()) {
                    ce = CameraError.OperatingOtherRequest;
                } else {
                    busy = true;
                    if (camera == null) {
                        ce = CameraError.NoCameraResource;
                    } else {
                        if (status == CameraStatus2.ARProcessing) {
                            // The executor is shut down under arExecutorLock before cleanUpConverter, so
                            // no new conversion can be submitted after the converter is torn down. A
                            // conversion still running is waited for, as it uses the converter.
                            synchronized (arExecutorLock) {
                                if (arExecutor != null) {
                                    // shutdownNow interrupts a running conversion and drops queued
                                    // ones, and awaitTermination waits at most 3 seconds for it to
                                    // finish.
                                    arExecutor.shutdownNow();
                                    try {
                                        arExecutor.awaitTermination(3, TimeUnit.SECONDS);
                                    } catch (InterruptedException e) {
                                        Logger.error("LegacyCameraDriver", e);
                                    }
                                    // Clearing both fields makes the next startARProcessing create
                                    // a new executor and lets the first frame after it convert at
                                    // once.
                                    arExecutor = null;
                                    arFrameTask = null;
                                }
                            }
                            cleanUpConverter();
                            ARSupport.stop();
                            // Always returns to plain preview, even if decoding ran before AR
                            // started.
                            status = CameraStatus2.Previewing;
                        } else {
                            ce = CameraError.ARAlreadyStopped;
                        }
                    }
                }
                // Same lock handling as startARProcessing: success releases the lock and clears
                // busy here, failure goes through notifyARStopped.
                if (!ce.equals(CameraError.OK)) {
                    notifyARStopped(ce);
                } else {
                    operationLock.release();
                    busy = false;
                }
            }
        });
    }

    @Override
    public void releaseResources() {
        //do nothing
    }

    @Override
    public CameraStatus2 getStatus() {
        return status;
    }

    /**
     * Writes the status directly, without operationLock or any of the state checks the request
     * methods make.
     */
    @Override
    public void setStatus(CameraStatus2 state) {
        this.status = state;
    }

    /**
     * Does nothing and calls no callback, so decodeCallback is never invoked by this driver.
     */
    @Override
    public void startDecodeForInitialization(int cameraId, CameraDriver driver, DecodeCallback decodeCallback, CaptureOptions options) {
        //do nothing
    }

    /** Calibration does not run on this driver (see startDecodeForInitialization). */
    @Override
    public void stopDecodeForInitialization() {
    }

    /** The older camera API sets no ISO. */
    @Override
    public void setDecodeIso(int iso) {
    }
}

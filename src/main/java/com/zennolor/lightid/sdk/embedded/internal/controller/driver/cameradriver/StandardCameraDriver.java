/*
 * Drives one Camera2 device for light-ID decoding. Public calls queue work on a single-thread
 * executor, which opens the camera and builds a session with a preview surface and two YUV image
 * readers. It then switches the repeating requests between preview, decode, burst and AR use. Each
 * start or stop helper returns the CameraStatus2 it reached, and the caller stores that back into
 * status, which every later step reads. Most operations try a one-permit semaphore and report
 * OperatingOtherRequest instead of waiting when it is taken. Preview frames feed ISO stepping and
 * AR, decode frames go through a rotating buffer pool to the decode result listener, and capture
 * callbacks track the ISO actually applied and release the camera when failures persist.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ARSupport;

import logging.Logger;
import logging.Logger.LogLevel;
import util.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/**
 * Fields such as status, operationLock, textureView, arExecutor and the listeners are inherited
 * from CameraController and are shared between the executor task, the camera callbacks and the
 * reader listeners defined here.
 */
class StandardCameraDriver extends CameraController {
    private static final String TAG = "StandardCameraDriver";

    /**
     * Three looper threads: device callbacks, image reader listeners and capture session callbacks
     * each get their own, so copying a decode frame does not hold up capture results.
     * releaseCamera quits all three.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private HandlerThread imageReaderThread;
    private Handler imageReaderHandler;
    private HandlerThread captureSessionThread;
    private Handler captureSessionHandler;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Fixed size of the preview image reader, also passed to ARSupport.configure. It is static, so
     * every instance shares it.
     */
    private static int previewWidth = 640, previewHeight = 480;
    private ImageReader previewImageReader;
    private ImageReader decodeImageReader;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest.Builder decodeRequestBuilder;

    /**
     * The current built requests. Capture callbacks tell preview from decode by identity against
     * these two fields, so once a request is rebuilt, results still in flight for the old object
     * no longer match.
     */
    private CaptureRequest decodeRequest;
    private CaptureRequest previewRequest;
    private CameraCaptureSession.CaptureCallback captureCallback;
    private CameraDevice.StateCallback cameraStateCallback;

    /**
     * Ascending ISO ladder from loadSensitivityValues; null turns automatic preview ISO stepping
     * off.
     */
    private int[] isoValues;
    private boolean needsIsoAdjust; // trigger next frame onImageAvailable -> adjust iso if necessary only once
    /**
     * Preview ISO last asked for, seeded from the parameters and moved one ladder step at a time
     * by adjustIsoFromImage.
     */
    private int previewRequestedIso;
    private int capturedPreviewIso;
    /**
     * -1 means no decode ISO change is pending, so setDecodeIso takes the next value
     * unconditionally.
     */
    private int decodeRequestedIso = -1;
    /**
     * Decode ISO reported by the sensor, rounded to the nearest hundred; it is attached to each
     * decode frame and compared in setDecodeIso.
     */
    private int capturedDecodeIso;
    /**
     * Cleared by startDecodeForInitialization so the rolling shutter skew is reported to the
     * options once per initialization run.
     */
    private boolean skewReported = false;

    /**
     * Decode frames rotate through DECODE_POOL_MAX buffers, so a buffer handed to the listener is
     * overwritten four frames later.
     */
    private List<byte[]> decodeBufferPool = null;
    private int decodeBufferIndex = 0;
    private static final int DECODE_POOL_MAX = 4;

    private int cameraIndex;
    CameraDriver cameraParameter;
    private CameraManager cameraManager;
    private long frameDurationNs;
    private String targetName;

    /**
     * Consecutive capture failures and the time of the first in the current run; any completed
     * capture resets both.
     */
    private int captureFailCount = 0;
    private Date firstFailTime = null;
    /**
     * A hang is declared on the 91st consecutive failure or once failures have lasted 3000 ms,
     * whichever comes first.
     */
    private static final int captureFailCountThreshold = 90;
    private static final int captureFailTimeThresholdMills = 3 * 1000;
    private CaptureOptions rollingShutterListener;

    /**
     * Guards captureFailCount and firstFailTime, which the capture callback thread and the hang
     * release task both change.
     */
    private Object failLock = new Object();
    /**
     * Set while a hang release is queued or running, so further failures do not queue a second
     * one.
     */
    private boolean closingOnHang = false;
    /**
     * Lets startDecodeCapture begin decoding from NotInitialized and makes stopDecodeCapture fall
     * back to NotInitialized.
     */
    private boolean initDecodeRequested = false;

    /**
     * Staging buffer for AR frames on the image reader thread; it only grows, and each AR task
     * gets its own copy.
     */
    private byte[] yuvBuffer = null;
    /** The AR frame task last submitted; the next preview frame goes to AR once it is done. */
    private Future<?> arFrameTask;


    /**
     * Notified from the device's onClosed callback; releaseCamera waits on it.
     */
    private final Object cameraCloseLock;
    enum SessionMode { Preview, Decode }
    /**
     * Chosen by startPreview or startDecodeForInitialization; read once the device opens and the
     * session is configured to decide which capture to start and which result to notify.
     */
    private SessionMode sessionMode;
    /**
     * Notified from the session's onReady callback; each stopRepeating call waits on it for at
     * most 300 ms before the next request is set.
     */
    private final Object sessionReadyLock;
    /**
     * Single thread, so public requests, ISO changes and the hang release run one at a time in
     * submission order.
     */
    private ExecutorService executor;
    private Surface previewSurface = null;
    /**
     * Taken from the decode configuration; when set, decode requests also draw into the preview
     * surface.
     */
    private boolean showDecodeAsPreview = false;

    // state
    private DecodeFrameResult sessionState = DecodeFrameResult.Closed;

    /**
     * Starts NotInitialized with a fresh one-permit semaphore and the executor that serves every
     * later request.
     */
    @Keep
    protected StandardCameraDriver(Context context) {
        super(context);
        this.status = CameraStatus2.NotInitialized;
        this.operationLock = new Semaphore(1);
        // This value is later used as an index into the list returned by getCameraIds, not as a
        // camera id.
        this.cameraIndex = CameraCharacteristics.LENS_FACING_BACK;
        this.cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
        this.cameraCloseLock = new Object();
        this.sessionReadyLock = new Object();
        this.executor = Executors.newSingleThreadExecutor();
    }


    /**
     * Returns true only when a one-step preview ISO change was scheduled. It waits until the
     * captured preview ISO is within the slack of the requested one, so it never steps again
     * before the previous change has shown up in a capture result.
     */
    private boolean adjustIsoFromImage(Image image) {
        if (isoValues == null) return false;

        // With 200 requested the slack is 100, so a captured 250 passes and 350 returns false;
        // below 100 requested the slack is 30.
        int slackness = previewRequestedIso >= 100 ? 100 : 30;
        if (capturedPreviewIso < previewRequestedIso - slackness || previewRequestedIso + slackness < capturedPreviewIso) {
            return false;
        }

        int w = image.getWidth(), h = image.getHeight();
        ByteBuffer y = image.getPlanes()[0].getBuffer();
        // Frames under 16 pixels in either direction are skipped.
        if (w < 16 || h < 16) return false;

        int sum = 0, count = 0;
        // Offsets are row * w + col, so the Y plane is addressed with the image width as its row
        // length.
        int stride = w;
        int nextIso = previewRequestedIso;
        int step = 16;

        // average luminance sampled on a 16-pixel grid of the Y plane
        for (int row = 0; row < h; row += step) {
            for (int col = 0; col < w; col += step) {
                int b = y.get(row * stride + col) & 0xFF;
                sum += b;
                count++;
            }
        }

        // count is at least 1, since w and h are both at least 16 and the loops run at least once.
        int avg = sum / count;

        // Too bright: take the largest ladder value below the current one. With ladder 50..3200
        // and 400 requested, an average of 220 gives 200.
        if (avg > 200) {
            for (int i = isoValues.length - 1; i >= 0; i--) {
                if (previewRequestedIso > isoValues[i]) {
                    nextIso = isoValues[i];
                    break;
                }
            }
        } else if (avg < 60) {
            for (int i = 0; i < isoValues.length; i++) {
                if (previewRequestedIso < isoValues[i]) {
                    nextIso = isoValues[i];
                    break;
                }
            }
        }

        // An average between 60 and 200, or no further step at either end of the ladder, leaves
        // the ISO unchanged.
        if (nextIso == previewRequestedIso) return false;

        // The request is queued on the executor; previewRequestedIso is updated here at once, so
        // the slack check above compares later captures with the new value.
        schedulePreviewIso(nextIso);
        previewRequestedIso = nextIso;
        return true;
    }


    /**
     * Builds the ISO ladder from the open device's sensitivity range. It is called from
     * startSession after cameraDevice has been checked non-null.
     */
    private void loadSensitivityValues() {
        if (cameraManager != null) {
            try {
                Range<Integer> range = cameraManager.getCameraCharacteristics(this.cameraDevice.getId()).get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                TreeSet<Integer> values = new TreeSet<>();
                values.add(range.getLower());
                values.add(range.getUpper());
                // Standard stops are kept only inside the inclusive range; a range of 64 to 1600
                // gives 64, 100, 200, 400, 800 and 1600. The TreeSet also drops duplicates where a
                // bound equals a stop.
                for (int candidate : new int[]{50, 100, 200, 400, 800, 1600, 3200}) {
                    if (range.contains(candidate)) {
                        values.add(candidate);
                    }
                }

                isoValues = new int[values.size()];
                for (int i = 0; i < isoValues.length; i++) {
                    // pollFirst empties the set in ascending order, which the step search in
                    // adjustIsoFromImage relies on.
                    isoValues[i] = values.pollFirst();
                }
            } catch (Exception ex) {
                Logger.logError(TAG, ex);
                // A missing range or an access failure leaves no ladder, which disables preview
                // ISO stepping.
                isoValues = null;
            }
        }
    }


    // --- scheduler ---
    private void scheduleDecodeIso(final int iso) {
        // Dropped without retry when operationLock is held; no ISO is pending then, so the next
        // setDecodeIso is taken. It only applies while a decode stream is running.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (operationLock.tryAcquire()) {
                    // The decode request is rebuilt with the new ISO and re-issued through
                    // startDecodeCapture, whose returned status is stored; in any other status
                    // only the permit is taken and released.
                    if (status == CameraStatus2.PreviewingAndDecoding || status == CameraStatus2.Decoding || status == CameraStatus2.DecodingForInitialization) {
                        decodeRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
                        decodeRequest = decodeRequestBuilder.build();
                        status = startDecodeCapture();
                    }
                    operationLock.release();
                } else {
                    decodeRequestedIso = -1;
                }
            }
        });
    }


    /**
     * Decode requests come first, then preview ones; with 3 and 1 the repeating burst is decode,
     * decode, decode, preview. The same request objects are repeated, so the capture callback
     * still recognises them by identity.
     */
    private List<CaptureRequest> buildRepeatingBurst() {
        List<CaptureRequest> burst = new ArrayList<CaptureRequest>();

        for (int i = 0; i < cameraParameter.getDecodeCount(); ++i) burst.add(decodeRequest);
        for (int i = 0; i < cameraParameter.getPreviewCount(); ++i) burst.add(previewRequest);

        return burst;
    }


    // --- openCamera ---
    private void openCamera() throws CaptureSessionException {
        // Permission is checked before the semaphore is taken, so this failure holds no permit.
        if (!hasCameraPermission()) {
            CaptureSessionException ex = new CaptureSessionException();
            ex.error = CameraError.CameraAccessNotPermitted;
            throw ex;
        }

        // Fails at once instead of waiting when another operation holds the permit.
        if (!operationLock.tryAcquire()) {
            CaptureSessionException ex = new CaptureSessionException();
            ex.error = CameraError.OperatingOtherRequest;
            throw ex;
        }

        // The device callbacks run on this thread, so startSession in onOpened runs there too, not
        // on the executor.
        this.cameraThread = new HandlerThread("CameraThread");
        this.cameraThread.start();
        cameraHandler = new Handler(this.cameraThread.getLooper());

        if (cameraParameter == null) {
            CaptureSessionException ex = new CaptureSessionException();
            ex.error = CameraError.WrongParameter;
            throw ex;
        }

        // A texture view given but not yet available stops the open; with no view at all,
        // decode-only sessions go ahead.
        if (textureView != null && !textureView.isAvailable()) {
            CaptureSessionException ex = new CaptureSessionException();
            ex.error = CameraError.PreviewViewIsNotAvailable;
            throw ex;
        }

        // The outer list is indexed by cameraIndex and each inner list holds candidate ids; the
        // first is used unless the parameters name an override.
        List<List<String>> listCameraId = getCameraIds(this.context, DecodeType.LightID);
        List<String> cameraIdList = listCameraId.get(cameraIndex);

        if (cameraIdList.size() == 0) {
            CaptureSessionException ex = new CaptureSessionException();
            ex.error = CameraError.FailToSetupCaptureSession;
            throw ex;
        }

        String cameraId = cameraIdList.get(0);
        if (cameraParameter.getCameraIdOverride() != null) {
            cameraId = cameraParameter.getCameraIdOverride();
        }

        try {
            // Opening is asynchronous: success continues in onOpened, which starts the session in
            // the mode stored in sessionMode.
            cameraStateCallback = new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraDevice.StateCallback#onOpened is called. ");
                    cameraDevice = camera;
                    startSession(sessionMode);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraDevice.StateCallback#onDisconnected is called. ");
                    // A disconnected device tears down everything, including the session and the
                    // readers.
                    cameraDevice = camera;
                    releaseCamera();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraDevice.StateCallback#onError is called. ");
                    // On a device error the result goes to the preview or the decode listener
                    // according to sessionMode.
                    camera.close();

                    if (sessionMode == SessionMode.Preview)
                        notifyPreviewResult(CameraError.FailToGetCameraDeviceResource, previewHandler);
                    else
                        notifyDecodeResult(CameraError.FailToGetCameraDeviceResource);
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraDevice.StateCallback#onClosed is called. ");
                    // Wakes releaseCamera, which waits for the device to finish closing.
                    synchronized (cameraCloseLock) {
                        cameraCloseLock.notify();
                    }
                }

            };

            int outputWidth = cameraParameter.getWidth();
            int outputHeight = cameraParameter.getHeight();
            // Sensor orientation from the chosen camera lets ARSupport relate the 640 by 480
            // preview frames to the output size.
            int sensorOrientation = cameraManager
                    .getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SENSOR_ORIENTATION);
            ARSupport.configure(previewWidth, previewHeight, outputWidth, outputHeight, sensorOrientation);
            //noinspection MissingPermission
            cameraManager.openCamera(cameraId, cameraStateCallback, cameraHandler);
        } catch (CameraAccessException ex) {
            Logger.logError(TAG, ex);
            CaptureSessionException csEx = new CaptureSessionException();
            csEx.error = CameraError.CameraAccessNotPermitted;
            throw csEx;
        }
    }

    /**
     * Re-issues the preview with a new ISO, only while previewing. When the permit is taken the
     * change is dropped with nothing reset.
     */
    private void schedulePreviewIso(final int iso) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (operationLock.tryAcquire()) {
                    CameraStatus2 _status = status;

                    if (_status == CameraStatus2.PreviewingAndDecoding || _status == CameraStatus2.Previewing) {
                        previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
                        previewRequest = previewRequestBuilder.build();
                        status = startPreviewCapture();
                    }

                    operationLock.release();
                }
            }
        });
    }


    // --- releaseCamera ---
    private void releaseCamera() {
        // Teardown order: AR, then session, then device, then the readers, then the threads.
        // The request fields are cleared too, so a restart builds them again from the parameters.
        ARSupport.release();

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (previewImageReader != null) {
            previewImageReader.close();
            previewImageReader = null;
        }

        if (decodeImageReader != null) {
            decodeImageReader.close();
            decodeImageReader = null;
        }

        previewRequestBuilder = null;
        previewRequest = null;
        decodeRequestBuilder = null;
        decodeRequest = null;

        if (cameraThread != null) {
            cameraThread.quit();
            cameraThread = null;
        }

        // startSession starts these two threads for each session.
        if (imageReaderThread != null) {
            imageReaderThread.quit();
            imageReaderThread = null;
        }

        if (captureSessionThread != null) {
            captureSessionThread.quit();
            captureSessionThread = null;
        }

        // Waits up to 3000 ms for the device's onClosed notify, then returns anyway; an interrupt
        // is only logged.
        synchronized (cameraCloseLock) {
            try {
                cameraCloseLock.wait(3000);
            } catch (InterruptedException e) {
                Logger.logError(TAG, e);
            }
        }
    }

    /**
     * Starts the reader thread and creates both readers with their listeners; startSession calls
     * it for each session, and releaseCamera closes what it makes.
     */
    private void setupImageReaders() {
        this.imageReaderThread = new HandlerThread("ImageReaderThread");
        this.imageReaderThread.start();
        imageReaderHandler = new Handler(this.imageReaderThread.getLooper());

        // The preview reader holds at most two images, so each listener call closes its image
        // before returning.
        previewImageReader = ImageReader.newInstance(
                previewWidth,
                previewHeight,
                ImageFormat.YUV_420_888,
                2);

        ImageReader.OnImageAvailableListener previewImageReaderListener
                = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imReader) {
                Logger.log(LogLevel.DEBUG, TAG, "PreviewImageReaderListener.onImageAvailable() <");
                Image image = imReader.acquireNextImage();

                // onCaptureCompleted sets the flag for each completed preview request and this
                // clears it, so at most one frame is analysed per completed preview request.
                if (needsIsoAdjust) {
                    needsIsoAdjust = false;
                    adjustIsoFromImage(image);
                }

                if (ARSupport.isAvailable()) {
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer yBuffer = planes[0].getBuffer();
                    ByteBuffer uBuffer = planes[1].getBuffer();
                    ByteBuffer vBuffer = planes[2].getBuffer();

                    final int imgWidth  = image.getWidth();
                    final int imgHeight = image.getHeight();
                    final int ySize     = yBuffer.remaining();
                    final int uSize     = uBuffer.remaining();
                    final int vSize     = vBuffer.remaining();
                    final int yRowStride   = image.getPlanes()[0].getRowStride();
                    final int uvRowStride  = image.getPlanes()[1].getRowStride();
                    final int uvPixelStride = image.getPlanes()[1].getPixelStride();

                    // The Y, U and V planes are packed back to back; the sizes and strides go with
                    // them so the AR side can find each plane.
                    int totalSize = ySize + uSize + vSize;

                    // The shared buffer only grows; a smaller later frame reuses it, and only the
                    // first totalSize bytes are copied on.
                    if (yuvBuffer == null || yuvBuffer.length < totalSize) {
                        yuvBuffer = new byte[totalSize];
                    }

                    yBuffer.get(yuvBuffer, 0, ySize);
                    uBuffer.get(yuvBuffer, ySize, uSize);
                    vBuffer.get(yuvBuffer, ySize + uSize, vSize);

                    // The worker gets its own copy, one frame at a time, as the next frame refills
                    // yuvBuffer; frames that arrive while one is processed are skipped.
                    synchronized (arExecutorLock) {
                        if (arExecutor != null && !arExecutor.isShutdown()
                                && (arFrameTask == null || arFrameTask.isDone())) {
                            final byte[] frame = Arrays.copyOf(yuvBuffer, totalSize);
                            arFrameTask = arExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ARSupport.processFrame(frame, imgWidth, imgHeight, ySize, uSize, vSize, yRowStride, uvRowStride, uvPixelStride);
                                    } catch (Exception ex) {
                                        Logger.logError(TAG, ex);
                                    }
                                }
                            });
                        }
                    }
                }

                image.close();
                Logger.log(LogLevel.DEBUG, TAG, "PreviewImageReaderListener.onImageAvailable() >");
            }
        };
        previewImageReader.setOnImageAvailableListener(previewImageReaderListener, imageReaderHandler);

        // The decode reader uses the output size from the parameters, unlike the fixed preview
        // reader.
        decodeImageReader = ImageReader.newInstance(
                cameraParameter.getWidth(),
                cameraParameter.getHeight(),
                ImageFormat.YUV_420_888,
                /*maxImages*/2);

        ImageReader.OnImageAvailableListener decodeImageReaderListener =
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader imReader) {
                        Logger.log(LogLevel.DEBUG, TAG, "DecodeImageReaderListener.onImageAvailable() <");

                        // Acquired first, so that a frame that is not decoded is closed too and
                        // the reader (2 images at most) keeps delivering.
                        Image image = imReader.acquireNextImage();
                        if (decodeResultListener == null) {
                            Logger.log(LogLevel.DEBUG, TAG, "DecodeImageReaderListener.onImageAvailable() > listener is null");
                            image.close();
                            return;
                        }

                        Logger.log(LogLevel.DEBUG, TAG, "DecodeImageReaderListener.onImageAvailable() mCameraStatus : " + status);
                        // No decode frames are passed on while only previewing or before
                        // initialization.
                        if (status == CameraStatus2.NotInitialized || status == CameraStatus2.Previewing) {
                            Logger.log(LogLevel.DEBUG, TAG, "DecodeImageReaderListener.onImageAvailable() >");
                            image.close();
                            return;
                        }

                        // Planes are copied the same way as for AR: Y, then U, then V, each at its
                        // remaining size.
                        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

                        ImageFrame imageFrame = new ImageFrame();
                        imageFrame.yPlaneSize = yBuffer.remaining();
                        imageFrame.uPlaneSize = uBuffer.remaining();
                        imageFrame.vPlaneSize = vBuffer.remaining();
                        imageFrame.yRowStride = image.getPlanes()[0].getRowStride();
                        imageFrame.uvRowStride = image.getPlanes()[1].getRowStride();
                        imageFrame.uvPixelStride = image.getPlanes()[1].getPixelStride();
                        int totalSize = imageFrame.yPlaneSize + imageFrame.uPlaneSize + imageFrame.vPlaneSize;

                        // The pool is made on the first decode frame, sized to that frame, and
                        // rebuilt only if the buffer in turn is too small for a later frame.
                        if (decodeBufferPool == null) {
                            decodeBufferPool = new ArrayList<>();

                            for (int i = 0; i < DECODE_POOL_MAX; i++) {
                                decodeBufferPool.add(new byte[totalSize]);
                                decodeBufferIndex = 0;
                            }
                        } else {
                            byte[] bufferInPool = decodeBufferPool.get(decodeBufferIndex);
                            if (bufferInPool.length < totalSize) {
                                decodeBufferPool.clear();

                                for (int i = 0; i < DECODE_POOL_MAX; i++) {
                                    decodeBufferPool.add(new byte[totalSize]);
                                    decodeBufferIndex = 0;
                                }
                            }
                        }

                        // Takes the buffer in turn and advances the index modulo the pool size, so
                        // index 3 goes back to 0.
                        byte[] yuvBuffer = decodeBufferPool.get(decodeBufferIndex);
                        decodeBufferIndex = (decodeBufferIndex + 1) % DECODE_POOL_MAX;

                        yBuffer.get(yuvBuffer, 0, imageFrame.yPlaneSize);
                        uBuffer.get(yuvBuffer, imageFrame.yPlaneSize, imageFrame.uPlaneSize);
                        vBuffer.get(yuvBuffer, imageFrame.yPlaneSize + imageFrame.uPlaneSize, imageFrame.vPlaneSize);
                        // The image is closed right after copying, so the reader can deliver the
                        // next frame while the listener works on the pooled buffer.
                        image.close();

                        imageFrame.data = yuvBuffer;
                        // The ISO attached is the last decode ISO seen in a capture result,
                        // rounded to hundreds, not the requested one.
                        imageFrame.iso = capturedDecodeIso;

                        // Checked again, as the listener field can be replaced from another thread
                        // while the frame is copied.
                        if (decodeResultListener != null) {
                            decodeResultListener.onImageAvailable(imageFrame);
                        }

                        Logger.log(LogLevel.DEBUG, TAG, "DecodeImageReaderListener.onImageAvailable() >");
                    }
                };
        decodeImageReader.setOnImageAvailableListener(decodeImageReaderListener, imageReaderHandler);
    }

    /**
     * Switches the session to a decode request or burst according to the capture method and
     * showDecodeAsPreview, and returns the status reached. If no branch matches, or a camera call
     * throws, the status comes back unchanged.
     */
    private CameraStatus2 startDecodeCapture() {
        Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() <");

        CameraStatus2 nextStatus = status;

        if (captureSession == null) {
            Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        // The preview surface is added to the builder each time this runs with the flag set, so
        // decode frames also reach the screen.
        if (showDecodeAsPreview && previewSurface != null) {
            // The decodeRequest already built keeps its targets, so it is rebuilt.
            decodeRequestBuilder.addTarget(previewSurface);
            decodeRequest = decodeRequestBuilder.build();
        }

        try {
            Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() CameraParameter.CaptureMethod = " + cameraParameter.getCaptureMethod());
            // Any capture method other than REPEATING_BURST lands here when decode frames are not
            // shown as preview: the preview stops and only decode frames repeat.
            if (!showDecodeAsPreview && !"REPEATING_BURST".equals(cameraParameter.getCaptureMethod())) {
                Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [DECODE ONLY] CameraStatus = " + status);

                // Stopping first and waiting for onReady, capped at 300 ms, lets queued preview
                // captures drain before the decode request replaces them.
                captureSession.stopRepeating();
                synchronized (sessionReadyLock) {
                    sessionReadyLock.wait(300);
                }
                if (cameraParameter.getSleepMillis() > 0) {
                    Thread.sleep(cameraParameter.getSleepMillis());
                }

                // If the status matches none of these branches, the session is left with no
                // repeating request and the status is returned unchanged.
                if (status == CameraStatus2.Previewing) {
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [DECODE ONLY] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.Decoding;
                } else if ((status == CameraStatus2.NotInitialized && initDecodeRequested) || status == CameraStatus2.Decoding) {
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [DECODE ONLY] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = initDecodeRequested ? CameraStatus2.DecodingForInitialization : CameraStatus2.Decoding;
                } else if (status == CameraStatus2.ARProcessing) {
                    ARSupport.stopProcessing();
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [DECODE ONLY] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.Decoding;
                }
            } else if (!showDecodeAsPreview && "REPEATING_BURST".equals(cameraParameter.getCaptureMethod())) {
                Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_BURST] CameraStatus = " + status);

                if (status == CameraStatus2.PreviewingAndDecoding || status == CameraStatus2.Previewing) {
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_BURST] call setRepeatingBurst");
                    captureSession.setRepeatingBurst(buildRepeatingBurst(), captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.PreviewingAndDecoding;
                } else if ((status == CameraStatus2.NotInitialized && initDecodeRequested) || status == CameraStatus2.Decoding) {
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_BURST] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.DecodingForInitialization;
                } else if (status == CameraStatus2.ARProcessing) {
                    ARSupport.stopProcessing();
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_BURST] call setRepeatingBurst");
                    captureSession.setRepeatingBurst(buildRepeatingBurst(), captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.PreviewingAndDecoding;
                }
            } else {
                Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_REQUEST] CameraStatus = " + status);

                captureSession.stopRepeating();
                synchronized (sessionReadyLock) {
                    sessionReadyLock.wait(300);
                }

                // NotInitialized has no case here, so an initialization decode in this mode is
                // left stopped with the status unchanged.
                if (status == CameraStatus2.PreviewingAndDecoding || status == CameraStatus2.Previewing) {
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_REQUEST] call setRepeatingRequest(decode)");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.PreviewingAndDecoding;
                } else if (status == CameraStatus2.ARProcessing) {
                    ARSupport.stopProcessing();
                    Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() [REPEATING_BURST] call setRepeatingRequest(decode) !!Changed!!");
                    captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
                    nextStatus = CameraStatus2.PreviewingAndDecoding;
                }
            }
        } catch (CameraAccessException ex) {
            Logger.logError(TAG, ex);
        } catch (IllegalStateException ex) {
            Logger.logError(TAG, ex);
        } catch (InterruptedException ex) {
            Logger.logError(TAG, ex);
        }

        Logger.log(LogLevel.DEBUG, TAG, "startDecodeCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }

    /**
     * Starts or refreshes the repeating preview and returns the status reached;
     * setRepeatingRequest replaces the current repeating request, so nothing is stopped first.
     */
    private CameraStatus2 startPreviewCapture() {
        Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() <");

        CameraStatus2 nextStatus = status;

        if (captureSession == null) {
            Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        try {
            Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() CameraStatus = " + status);

            // From NotInitialized this is the first preview of a session; from Previewing it
            // re-issues a rebuilt preview request.
            if (status == CameraStatus2.NotInitialized || status == CameraStatus2.Previewing) {
                Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() call setRepeatingRequest(preview)");
                captureSession.setRepeatingRequest(previewRequest, captureCallback
                        , captureSessionHandler);
                nextStatus = CameraStatus2.Previewing;
            } else if (showDecodeAsPreview && status == CameraStatus2.PreviewingAndDecoding) {
                Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() call setRepeatingRequest(decode)");
                captureSession.setRepeatingRequest(decodeRequest, captureCallback, captureSessionHandler);
            } else if ("REPEATING_BURST".equals(cameraParameter.getCaptureMethod()) && status == CameraStatus2.PreviewingAndDecoding) {
                Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() call setRepeatingBurst");
                captureSession.setRepeatingBurst(buildRepeatingBurst(), captureCallback, captureSessionHandler);
                nextStatus = CameraStatus2.PreviewingAndDecoding;
            }
        } catch (CameraAccessException | IllegalStateException ex) {
            Logger.logError(TAG, ex);
        }

        Logger.log(LogLevel.DEBUG, TAG, "startPreviewCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }

    /**
     * Stops the decode stream and returns the status reached; after the stop, the wait and the
     * optional sleep, the preview request resumes in the cases below.
     */
    private CameraStatus2 stopDecodeCapture() {
        Logger.log(LogLevel.DEBUG, TAG, "stopDecodeCapture() <");

        CameraStatus2 nextStatus = status;

        if (captureSession == null) {
            Logger.log(LogLevel.DEBUG, TAG, "stopDecodeCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        try {
            captureSession.stopRepeating();

            synchronized (sessionReadyLock) {
                sessionReadyLock.wait(300);
            }

            if (cameraParameter.getSleepMillis() > 0) {
                Thread.sleep(cameraParameter.getSleepMillis());
            }

            // From a burst, or from decode shown as preview, the state goes back to plain
            // Previewing.
            if (("REPEATING_BURST".equals(cameraParameter.getCaptureMethod()) || showDecodeAsPreview) && status == CameraStatus2.PreviewingAndDecoding) {
                captureSession.setRepeatingRequest(previewRequest, captureCallback, captureSessionHandler);
                nextStatus = CameraStatus2.Previewing;
            } else if ("REPEATING_REQUEST".equals(cameraParameter.getCaptureMethod()) && status == CameraStatus2.Decoding) {
                captureSession.setRepeatingRequest(previewRequest, captureCallback, captureSessionHandler);
                nextStatus = CameraStatus2.Previewing;
            } else if(initDecodeRequested) {
                nextStatus = CameraStatus2.NotInitialized;
            }
        } catch (CameraAccessException | InterruptedException | IllegalStateException ex) {
            Logger.logError(TAG, ex);
        }

        Logger.log(LogLevel.DEBUG, TAG, "stopDecodeCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }

    /**
     * Only a Previewing session is stopped, reaching NotInitialized; in every other status nothing
     * is called and the status comes back as it was.
     */
    private CameraStatus2 stopPreviewCapture() {
        Logger.log(LogLevel.DEBUG, TAG, "stopPreviewCapture() <");

        CameraStatus2 nextStatus = status;

        if (captureSession == null) {
            Logger.log(LogLevel.DEBUG, TAG, "stopPreviewCapture() > return " + nextStatus + " : mCaptureSession is null");
            return nextStatus;
        }

        if (nextStatus == CameraStatus2.Previewing) {
            try {
                captureSession.stopRepeating();

                synchronized (sessionReadyLock) {
                    sessionReadyLock.wait(300);
                }

                if (cameraParameter.getSleepMillis() > 0) {
                    Thread.sleep(cameraParameter.getSleepMillis());
                }

                nextStatus = CameraStatus2.NotInitialized;
            } catch (CameraAccessException | InterruptedException | IllegalStateException ex) {
                Logger.logError(TAG, ex);
            }
        }

        Logger.log(LogLevel.DEBUG, TAG, "stopPreviewCapture() > nextStatus : " + nextStatus);
        return nextStatus;
    }


    /**
     * Builds the preview and decode requests from the parameters; both use manual exposure, so the
     * ISO, exposure time and frame duration set here are the values the sensor is asked to use.
     */
    private void buildCaptureRequests(Surface previewSurface, Surface previewReaderSurface, Surface decodeReaderSurface) {
        if (cameraParameter == null) {
            return;
        }

        try {
            // The frame rate and both exposure rates must be nonzero, as they are divisors; 30
            // frames per second gives a frame duration of 33,333,333 ns.
            frameDurationNs = 1000000000L / cameraParameter.getFrameRate();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            if (previewSurface != null) {
                previewRequestBuilder.addTarget(previewSurface);
            }

            if (previewReaderSurface != null) {
                previewRequestBuilder.addTarget(previewReaderSurface);
            }

            previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // With auto exposure off, SENSOR_SENSITIVITY and SENSOR_EXPOSURE_TIME below are not
            // overridden by the camera.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

            int previewIso = cameraParameter.getPreviewIso();
            // Seeds previewRequestedIso, which the ISO stepping and the capture log compare
            // against.
            previewRequestedIso = previewIso;
            previewRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, previewIso);
            // Exposure time in ns is 1e9 divided by the exposure rate, so a rate of 8000 gives
            // 125,000 ns.
            previewRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / cameraParameter.getPreviewExposureRate());
            previewRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDurationNs);

            previewRequest = previewRequestBuilder.build();

            // The decode request targets only the decode reader; startDecodeCapture adds the
            // preview surface when decode frames are shown as preview.
            decodeRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            if (decodeReaderSurface != null) {
                decodeRequestBuilder.addTarget(decodeReaderSurface);
            }

            decodeRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            decodeRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            decodeRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
            decodeRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

            int decodeIso = cameraParameter.getDecodeIso();
            decodeRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, decodeIso);
            decodeRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / cameraParameter.getDecodeExposureRate());
            // The decode frame duration equals its exposure time, both 1e9 divided by the decode
            // exposure rate.
            decodeRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, 1000000000L / cameraParameter.getDecodeExposureRate());
            decodeRequest = decodeRequestBuilder.build();
        } catch (CameraAccessException e) {
            Logger.logError(TAG, e);
        }
    }

    //region private void startSession(SessionMode)
    private void startSession(SessionMode mode) {
        // Failures found before any resources are made go straight to the listener of the
        // requested mode.
        CameraError error = CameraError.OK;

        if (cameraParameter == null) {
            error = CameraError.WrongParameter;
        } else if (cameraDevice == null) {
            error = CameraError.NoCameraResource;
        } else if (mode == SessionMode.Preview && textureView == null) {
            error = CameraError.FailToSetupCaptureSession;
        }

        if (error != CameraError.OK) {
            if (mode == SessionMode.Preview)
                notifyPreviewResult(error, previewHandler);
            else
                notifyDecodeResult(error);
            return;
        }

        // The readers must exist before their surfaces are listed, and the ladder needs the open
        // device.
        setupImageReaders();
        loadSensitivityValues();

        List<Surface> surfaceList = new ArrayList<>();

        // The texture buffer is sized to the output size, not to the 640 by 480 preview reader
        // size.
        if (textureView != null) {
            SurfaceTexture previewSurfaceTexture = textureView.getSurfaceTexture();
            previewSurfaceTexture.setDefaultBufferSize(
                    cameraParameter.getWidth(),
                    cameraParameter.getHeight());
            previewSurface = new Surface(previewSurfaceTexture);
        }

        if (previewSurface != null) {
            surfaceList.add(previewSurface);
        }

        // The session is created with exactly the surfaces the requests may target: optional
        // preview surface, preview reader, decode reader.
        surfaceList.add(previewImageReader.getSurface());
        surfaceList.add(decodeImageReader.getSurface());

        // Requests are built before the session is created because they need the reader surfaces;
        // capture starts only in onConfigured.
        buildCaptureRequests(
                previewSurface,
                previewImageReader.getSurface(),
                decodeImageReader.getSurface()
        );

        this.captureSessionThread = new HandlerThread("CaptureSessionThread");
        this.captureSessionThread.start();
        captureSessionHandler = new Handler(this.captureSessionThread.getLooper());

        // Capture results run on the capture session thread: they reset the failure run, record
        // the ISO actually applied and log exposure and frame timing.
        captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(
                    CameraCaptureSession session,
                    CaptureRequest request,
                    TotalCaptureResult result) {

                synchronized (failLock) {
                    firstFailTime = null;
                    captureFailCount = 0;
                }

                String requestName;
                int requestedISO;

                // Identity comparison: results for a request object that has since been rebuilt
                // fall into the unknown branch.
                if (request == previewRequest) {
                    requestName = "CaptureRequest...Preview";
                    requestedISO = previewRequestedIso;
                    needsIsoAdjust = true;
                } else if (request == decodeRequest) {
                    requestName = "CaptureRequest...Decode";
                    requestedISO = decodeRequestedIso;
                } else {
                    requestName = "CaptureRequest...Unknown";
                    requestedISO = decodeRequestedIso;
                }

                try {
                    // result.get returns null for keys the device does not report; unboxing it
                    // throws, and the catch below logs it.
                    long rollingShutterSkew = result.get(CaptureResult.SENSOR_ROLLING_SHUTTER_SKEW);
                    // Skew goes to the options once per initialization run, from the first
                    // completed capture that reports it.
                    if (rollingShutterListener != null && !skewReported) {
                        skewReported = true;
                        rollingShutterListener.saveCalibration(rollingShutterSkew);
                    }

                    long exposureSpeed = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                    // A zero exposure or frame duration is replaced by -1 so the divisions below
                    // cannot divide by zero.
                    exposureSpeed = exposureSpeed == 0 ? -1 : exposureSpeed;
                    long actualFPS = 1000000000L / exposureSpeed;

                    long frameDurationNs = result.get(CaptureResult.SENSOR_FRAME_DURATION);
                    frameDurationNs = frameDurationNs != 0 ? frameDurationNs : -1;
                    long requestedFPS = 1000000000L / frameDurationNs;

                    int capturedISO = result.get(CaptureResult.SENSOR_SENSITIVITY);

                    String message = requestName;
                    message += ", CaptureResult...";
                    message += "ExposureDuration:" + actualFPS + ", FPS:" + requestedFPS;
                    message += ", ISO:" + capturedISO + "(Requested:" + requestedISO + ")";
                    message += ", Skew:" + rollingShutterSkew;
                    Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", message);

                    // Any result that is not the current preview request, unknown ones included,
                    // updates the captured decode ISO.
                    if (request == previewRequest) {
                        capturedPreviewIso = capturedISO;
                        Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>","<ISODebug> CapturedPreviewISO:" + capturedPreviewIso);
                    } else {
                        // Rounded to the nearest hundred: 347 gives 300, 350 gives 400.
                        capturedDecodeIso = Math.round(((float) capturedISO) / 100) * 100;
                        Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>","<ISODebug> CapturedDecodeISO:" + capturedDecodeIso);
                    }
                } catch (NullPointerException ex) {
                    Logger.logError(TAG, ex);
                }
            }
            @Override
            public void onCaptureFailed(
                    CameraCaptureSession session,
                    CaptureRequest request,
                    CaptureFailure failure) {
                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "Enter CaptureCallback#onCaptureFailed. ");
                String requestName;
                if (request == previewRequest) {
                    requestName = "CaptureRequest...Preview";
                    needsIsoAdjust = true;
                } else if (request == decodeRequest)
                    requestName = "CaptureRequest...Decode";
                else
                    requestName = "CaptureRequest...Unknown";

                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "<OnCaptureFailed>"
                        + requestName
                        + "..." +
                        "FrameNumber:"
                        + failure.getFrameNumber()
                        + ", "
                        + "Reason:"
                        + failure.getReason()
                        + ", "
                        + "ImageCaptured:"
                        + failure.wasImageCaptured()
                );

                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "Enter CaptureCallback#onCaptureFailed. ");

                // The first failure of a run records its time; successes in onCaptureCompleted
                // reset both values.
                synchronized (failLock) {
                    if (captureFailCount == 0)
                        firstFailTime = new Date();

                    captureFailCount++;
                    Date now = new Date();

                    Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CaptureCallback#onCaptureFailed. mCaptureFailCount:" + captureFailCount);

                    // too many failures or failing for too long: treat the camera as hung and release it
                    if (captureFailCount > captureFailCountThreshold
                            || (firstFailTime != null && now.getTime() - firstFailTime.getTime() >= captureFailTimeThresholdMills)) {
                        // Once a release is queued, later failures return here until that task
                        // clears the flag.
                        if (closingOnHang)
                            return;
                        Logger.log(LogLevel.DEBUG, TAG, "Capture fail count or fail time is over than threshold. Close camera. ");
                        closingOnHang = true;

                        // The release is done on the executor, not on the capture callback thread,
                        // so it is ordered with the public requests.
                        executor.submit(new Runnable() {

                            @Override
                            public void run() {
                                // If the permit is taken, closingOnHang is cleared so a later
                                // failure can queue the release again. It is cleared after the
                                // release too.
                                if (operationLock.tryAcquire()) {
                                    busy = true;

                                    if (status == CameraStatus2.ARProcessing) {
                                        ARSupport.stopProcessing();
                                    }

                                    Logger.log(LogLevel.DEBUG, TAG, "[Camera Hang] Step.1 - Stop repeating. ");
                                    try {
                                        if (captureSession != null)
                                            captureSession.stopRepeating();

                                        synchronized (sessionReadyLock) {
                                            sessionReadyLock.wait(300);
                                        }
                                        // At least 500 ms is allowed for the stopped session to
                                        // settle, more if the parameters ask for a longer sleep.
                                        Thread.sleep(Math.max(cameraParameter.getSleepMillis(), 500));
                                    } catch (CameraAccessException | InterruptedException ex) {
                                        Logger.logError(TAG, ex);
                                    }

                                    Logger.log(LogLevel.DEBUG, TAG, "[Camera Hang] Step.2 - Release camera. ");
                                    releaseCamera();
                                    // The hang ends with the release, so a camera opened later
                                    // is watched afresh.
                                    synchronized (failLock) {
                                        closingOnHang = false;
                                        captureFailCount = 0;
                                        firstFailTime = null;
                                    }

                                    // Listeners are told in line with what was running; for
                                    // NotInitialized and any other status the permit is released
                                    // and the status is left alone.
                                    switch (status) {
                                        case Previewing:
                                            notifyPreviewStopped(CameraError.RuntimeErrorIsOccurred);
                                            break;
                                        case DecodingForInitialization:
                                            notifyDecodeStopped(CameraError.RuntimeErrorIsOccurred);
                                            break;
                                        case PreviewingAndDecoding:
                                        case Decoding:
                                            notifyDecodeStopped(CameraError.RuntimeErrorIsOccurred);
                                            notifyPreviewStopped(CameraError.RuntimeErrorIsOccurred);
                                            break;
                                        case ARProcessing:
                                            notifyARStopped(CameraError.RuntimeErrorIsOccurred);
                                            notifyPreviewStopped(CameraError.RuntimeErrorIsOccurred);
                                            break;
                                        default:
                                            operationLock.release();
                                            return;
                                    }
                                    // The hang ends with NotInitialized, so a new startPreview or
                                    // startDecodeForInitialization is needed.
                                    status = CameraStatus2.NotInitialized;
                                } else {
                                    closingOnHang = false;
                                }
                            }
                        });
                    }
                }

            }
        };

        // Session callbacks on the capture session thread: configured starts capture, configure
        // failure unwinds and releases, ready wakes the stopRepeating waits.
        CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraCaptureSession.StateCallback#onConfigureFailed is called. ");

                // The status is unwound through the same stop helpers the public calls use,
                // storing each result.
                if (status == CameraStatus2.PreviewingAndDecoding || status == CameraStatus2.Decoding) {
                    status = stopDecodeCapture();
                    status = stopPreviewCapture();
                } else if (status == CameraStatus2.DecodingForInitialization) {
                    status = stopDecodeCapture();
                } else if (status == CameraStatus2.Previewing) {
                    status = stopPreviewCapture();
                }

                // The camera is released only when the unwinding reached NotInitialized.
                if (status == CameraStatus2.NotInitialized) {
                    synchronized (sessionState) {
                        sessionState = DecodeFrameResult.ConfigureFailed;
                        releaseCamera();
                    }
                }

                // The failure goes to the listener of the mode that opened the session, whatever
                // the unwinding did.
                if (sessionMode == SessionMode.Preview)
                    notifyPreviewResult(CameraError.FailToConfigureCaptureSession, previewHandler);
                else
                    notifyDecodeResult(CameraError.FailToConfigureCaptureSession);
            }
            @Override
            public void onClosed(CameraCaptureSession session) {
                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraCaptureSession.StateCallback#onClosed is called. ");
                synchronized (sessionState) {
                    sessionState = DecodeFrameResult.Closed;
                }
            }
            @Override
            public void onConfigured(CameraCaptureSession session) {
                Logger.log(LogLevel.DEBUG, TAG, "CameraCaptureSession.StateCallback#onConfigured() <");
                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraCaptureSession.StateCallback#onConfigure is called. ");

                // The session is stored before any capture is started, as the start helpers return
                // early while it is null.
                synchronized (sessionState) {
                    captureSession = session;
                    sessionState = DecodeFrameResult.Configured;
                }

                Logger.log(LogLevel.DEBUG, TAG, "CameraCaptureSession.StateCallback#onConfigured() StartSessionMode : " + sessionMode);
                // OK is reported after the start helper returns, whatever status it reached.
                if (sessionMode == SessionMode.Preview) {
                    status = startPreviewCapture();
                    notifyPreviewResult(CameraError.OK, previewHandler);
                } else {
                    status = startDecodeCapture();
                    notifyDecodeResult(CameraError.OK);
                }
                Logger.log(LogLevel.DEBUG, TAG, "CameraCaptureSession.StateCallback#onConfigured() >");
            }

            @Override
            public void onReady(CameraCaptureSession session) {
                Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "CameraCaptureSession.StateCallback#onReady is called. ");

                // notify wakes at most one waiter; if no one is waiting, the next wait simply runs
                // out its 300 ms.
                synchronized (sessionReadyLock) {
                    sessionReadyLock.notify();
                }
            }
        };

        // Session creation failures are reported per mode like the other setup errors.
        try {
            cameraDevice.createCaptureSession(surfaceList, sessionStateCallback, captureSessionHandler);
        } catch (CameraAccessException ex) {
            Logger.logError(TAG, ex);

            if (mode == SessionMode.Preview)
                notifyPreviewResult(CameraError.FailToConfigureCaptureSession, previewHandler);
            else
                notifyDecodeResult(CameraError.FailToConfigureCaptureSession);
        }
    }
    //endregion

    //region ----- CameraController Overrider Function -----

    //region public void stopPreview()
    @Override
    public void stopPreview() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError error = CameraError.OK;

                if (operationLock.tryAcquire()) {
                    busy = true;
                    // Only a pure preview is stopped; the camera is released once the stop reaches
                    // NotInitialized.
                    if (status == CameraStatus2.Previewing) {
                        status = stopPreviewCapture();
                        if (status == CameraStatus2.NotInitialized) {
                            releaseCamera();
                        }
                    } else if (status == CameraStatus2.NotInitialized) {
                        error = CameraError.PreviewAlreadyStopped;
                    } else {
                        error = CameraError.DecodeAlreadyStarted;
                    }
                } else {
                    error = CameraError.OperatingOtherRequest;
                }

                // A result is always reported, OK included.
                notifyPreviewStopped(error);
            }
        });
    }
    //endregion

    //region public CameraStatus2 getStatus()
    @Override
    public CameraStatus2 getStatus() {
        return status;
    }
    //endregion

    //region public void startPreview(int, CameraDriver, TextureView, PreviewListener, SurfaceCallback)
    @Override
    public void startPreview(
            final int cameraIndex,
            final CameraDriver cameraParameter,
            final TextureView textureView,
            final PreviewListener previewListener,
            final SurfaceCallback surfaceCallback) {
        // Parameters are stored on the calling thread; the open runs on the executor, and success
        // is reported from onConfigured.
        this.cameraIndex = cameraIndex;
        this.cameraParameter = cameraParameter;
        this.textureView = textureView;
        this.previewListener = previewListener;
        sessionMode = SessionMode.Preview;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openCamera();
                } catch (CaptureSessionException ex){
                    Logger.logError(TAG, ex);
                    notifyPreviewResult(ex.error, previewHandler);
                }
            }
        });
    }
    //endregion
    //region public void startDecodeForInitialization(int, CameraDriver, DecodeCallback, CaptureOptions)
    @Override
    public void startDecodeForInitialization(
            final int cameraIndex,
            final CameraDriver cameraParameter,
            final DecodeCallback decodeCallback,
            final CaptureOptions captureOptions
    ) {
        // Lets startDecodeCapture start from NotInitialized. It stays set until
        // stopDecodeForInitialization.
        initDecodeRequested = true;
        // Each initialization run gets a fresh skew report to the given options.
        rollingShutterListener = captureOptions;
        skewReported = false;

        this.cameraIndex = cameraIndex;
        this.cameraIndex = cameraIndex;
        this.cameraParameter = cameraParameter;
        this.decodeCallback = decodeCallback;
        // Decode mode makes onConfigured call startDecodeCapture, which goes from NotInitialized
        // to DecodingForInitialization because initDecodeRequested is set.
        sessionMode = SessionMode.Decode;


        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    openCamera();
                } catch (CaptureSessionException ex){
                    Logger.logError(TAG, ex);
                    notifyDecodeResult(ex.error);
                }
            }
        });
    }
    //endregion
    //region public void setStatus(CameraStatus2 )
    @Override
    public void setStatus(CameraStatus2 status) {
        this.status = status;
    }
    //endregion
    //region public void startDecodeWithConfig(DecodeCallback, DecodeResultListener, DecodeConfiguration)
    @Override
    public void startDecodeWithConfig(
            final DecodeCallback decodeCallback,
            final DecodeResultListener decodeResultListener,
            final DecodeConfiguration configuration) {

        Logger.log(LogLevel.DEBUG, TAG + "<CameraDebug>", "startDecode() called");

        this.decodeCallback = decodeCallback;
        this.decodeResultListener = decodeResultListener;
        // Clears any pending decode ISO, so the next setDecodeIso is accepted.
        decodeRequestedIso = -1;

        // The flag comes from the LightID configuration map, otherwise it is false; it must be set
        // before startDecodeCapture runs on the executor.
        if (configuration.getConfigurations(DecodeType.LightID) != null) {
            showDecodeAsPreview = (boolean) configuration.getConfigurations(DecodeType.LightID).get(DecodeConfiguration.Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString());
        } else {
            showDecodeAsPreview = false;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError error = CameraError.OK;

                if (operationLock.tryAcquire()) {
                    busy = true;
                    if (cameraDevice != null) {
                        // Decoding starts only from a preview or AR status.
                        if (status == CameraStatus2.Previewing || status == CameraStatus2.ARProcessing) {
                            status = startDecodeCapture();
                        } else if (status == CameraStatus2.NotInitialized) {
                            error = CameraError.PreviewAlreadyStopped;
                        } else {
                            error = CameraError.DecodeAlreadyStarted;
                        }
                    } else {
                        error = CameraError.NoCameraResource;
                    }
                } else {
                    error = CameraError.OperatingOtherRequest;
                }
                // A result is always reported, OK included.
                notifyDecodeResult(error);
            }
        });
    }


    /**
     * Starts AR from any previewing or decoding status; no operation permit is taken, and only
     * errors are reported from here.
     */
    @Override
    public void startARProcessing(String targetName, ARListener arListener) {
        this.targetName = targetName;
        this.arListener = arListener;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError error;

                if (cameraDevice != null) {
                    if (status == CameraStatus2.Previewing || status == CameraStatus2.PreviewingAndDecoding
                            || status == CameraStatus2.DecodingForInitialization || status == CameraStatus2.Decoding) {
                        // The AR executor is made once and kept until stopARProcessing shuts it
                        // down; the preview reader listener checks it under the same lock.
                        synchronized (arExecutorLock) {
                            if (arExecutor == null) {
                                arExecutor = Executors.newSingleThreadExecutor();
                            }
                        }
                        int arMode = ARSupport.resolveMode(StandardCameraDriver.this.targetName);
                        // A resolved mode of 1 is replaced by ARSupport.defaultMode() before
                        // startARMode is called.
                        if (1 == arMode) {
                            arMode = ARSupport.defaultMode();
                        }
                        error = startARMode(arMode);
                    } else if (status == CameraStatus2.NotInitialized) {
                        error = CameraError.PreviewAlreadyStopped;
                    } else {
                        error = CameraError.ARAlreadyStarted;
                    }
                } else {
                    error = CameraError.NoCameraResource;
                }
                if (!error.equals(CameraError.OK)) {
                    notifyARResult(error);
                }
            }
        });
    }
    //endregion
    //region public void setDecodeIso(int )
    @Override
    public void setDecodeIso(final int iso){
        // While a request is pending, meaning the rounded captured ISO still differs from the
        // requested one rounded alike, new values are ignored. A value that rounds to the captured
        // ISO is also ignored. With requested 400 and captured 300, a call with 800 is dropped.
        // Once 400 has been captured, 800 is accepted; after a request of 150, a capture of 200.
        if(decodeRequestedIso >= 0 && (Math.round(decodeRequestedIso / 100f) * 100 != capturedDecodeIso
                || capturedDecodeIso == Math.round(iso / 100f) * 100)) return;
        // The pending value is recorded before the change is queued, so the check above applies to
        // the next call at once.
        decodeRequestedIso = iso;
        scheduleDecodeIso(iso);
    }
    //endregion
    //region public boolean hasHighResolutionCamera()
    @Override
    public boolean hasHighResolutionCamera() {
        // True when any camera reports the MANUAL_SENSOR capability and a YUV_420_888 output at
        // least 1000 pixels high, such as 1920 by 1080 but not 1280 by 720.
        try {
            String[] ids = cameraManager.getCameraIdList();
            if (ArrayUtils.isEmpty(ids)){
                return false;
            }

            boolean result = false;
            for(String id : ids) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // Cameras with no capability list are skipped instead of failing the search.
                int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (ArrayUtils.isEmpty(availableCapabilities)) {
                    continue;
                }

                boolean hasManualSensor = false;
                for (int cap : availableCapabilities) {
                    if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                        hasManualSensor = true;
                        break;
                    }
                }

                if (!hasManualSensor) {
                    continue;
                }

                // Only cameras that passed the manual sensor test have their output sizes read.
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                if (ArrayUtils.isEmpty(sizes)) {
                    continue;
                }

                boolean found = false;
                for (Size size : sizes) {
                    if(size.getHeight() >= 1000) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    result = true;
                    break;
                }
            }

            return result;
        } catch (Exception ex) {
            Logger.logError(TAG, ex);
        }

        return false;
    }
    //endregion
    //region public void stopARProcessing()
    @Override
    public void stopARProcessing() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError error = CameraError.OK;

                // Only ARProcessing is stopped, and it always goes back to plain Previewing.
                if (status == CameraStatus2.ARProcessing) {
                    synchronized (arExecutorLock) {
                        if (arExecutor != null) {
                            // shutdownNow interrupts any frame task still running, and clearing
                            // arFrameTask lets a later AR start submit its first frame at once.
                            arExecutor.shutdownNow();
                            arExecutor = null;
                            arFrameTask = null;
                        }
                    }
                    ARSupport.stopProcessing();
                    status = CameraStatus2.Previewing;
                } else if (status == CameraStatus2.NotInitialized) {
                    error = CameraError.PreviewAlreadyStopped;
                } else {
                    error = CameraError.ARAlreadyStopped;
                }

                // Only errors are reported from here.
                if (!error.equals(CameraError.OK)) {
                    notifyARStopped(error);
                }
            }
        });
    }
    //endregion
    //region public void stopDecode()
    @Override
    public void stopDecode() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError error = CameraError.OK;

                if (operationLock.tryAcquire()) {
                    busy = true;
                    // Decoding that ran beside or after a preview is stopped and the preview is
                    // restored where stopDecodeCapture allows.
                    if (status == CameraStatus2.PreviewingAndDecoding
                            || status == CameraStatus2.Decoding) {
                        status = stopDecodeCapture();
                    } else if (status == CameraStatus2.DecodingForInitialization) {
                        status = stopDecodeCapture();
                        releaseCamera();
                    } else if (status == CameraStatus2.NotInitialized) {
                        error = CameraError.PreviewAlreadyStopped;
                    } else {
                        error = CameraError.DecodeAlreadyStopped;
                    }
                } else {
                    error = CameraError.OperatingOtherRequest;
                }

                // A result is always reported, OK included.
                notifyDecodeStopped(error);
            }
        });
    }
    //endregion
    //region public void stopDecodeForInitialization()
    @Override
    public void stopDecodeForInitialization() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                CameraError error = CameraError.OK;

                if (operationLock.tryAcquire()) {
                    busy = true;
                    // Only initialization decoding is stopped here; the camera is released once
                    // the stop reaches NotInitialized.
                    if (status == CameraStatus2.DecodingForInitialization) {
                        status = stopDecodeCapture();

                        if (status == CameraStatus2.NotInitialized) {
                            releaseCamera();
                        }
                    } else {
                        error = CameraError.DecodeAlreadyStopped;
                    }
                } else {
                    error = CameraError.OperatingOtherRequest;
                }

                // The flag and the skew listener are cleared whatever the outcome, even when the
                // permit could not be taken.
                initDecodeRequested = false;
                rollingShutterListener = null;
                notifyDecodeStopped(error);
            }
        });
    }
    //endregion
    //endregion
}

/*
 * Base for decoders of one ID kind. commonInitialization records the frame size, camera facing and
 * listener, clears progress and the frame queue, and makes sure a single-thread executor exists.
 * decodeFrame queues a frame and posts one task per frame to that executor; each task takes the
 * oldest queued frame and passes it to the subclass's decodeFrameAsync. Two instance locks guard
 * the queue and the executor separately, while CORE_MODULE_LOCK_OBJECT is static and shared by
 * every driver. getPixelDecodeScope maps a view-space decode rectangle to frame pixels for
 * subclasses.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A decoder (core module) for one kind of ID. Frames handed to {@link #decodeFrame} queue up
 * (a few at most; later ones are dropped while the decoder is busy) and are decoded one after the
 * other on the module's own thread; what it finds goes to its CoreModuleListener.
 */
public abstract class CoreModuleDriver {
    /**
     * At most four frames wait; while four are queued, each new frame is dropped until the decode
     * thread takes one.
     */
    private static final int IMAGE_QUEUE_MAX = 4;

    public interface CoreModuleListener {
        void onDecodeFrame(DecodedFrame decodedFrame);

        void onUpdateDecodeProgress(DecodeProgress decodeProgress);

        void onChangePacketDetected(boolean detected);

        void onDecodeStatusChanged(DecodeStatus decodeStatus);
    }

    /** What decoding one frame tells the camera: the ISO to take the next frames with. */
    public static class DecodedFrame {
        public int recommendedIso;
    }

    public enum InitStatus {
        BeforeSetup, DetectInvalidDevice, SucceedToSetup, JNIError, WrongParameter
    }

    protected final Object EXECUTOR_LOCK_OBJECT = new Object();
    protected final Object IMAGE_QUEUE_LOCK_OBJECT = new Object();
    /**
     * Static, unlike the other two locks, so holding it excludes every driver instance, not only
     * this one.
     */
    protected static final Object CORE_MODULE_LOCK_OBJECT = new Object();

    protected Rect mPixelDecodeScope;
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mCameraFacing;
    protected boolean mIsDecoderInitialized;
    protected int mLastProgress;
    protected boolean mLastPacketDetected;
    protected long mLastTimeMillis;
    protected CoreModuleListener mDecodeProgressListener;
    protected ExecutorService mDecodeExecutor;
    /**
     * Guarded by IMAGE_QUEUE_LOCK_OBJECT, because the list is touched both by decodeFrame's caller
     * and by the decode thread.
     */
    protected final List<CameraController.ImageFrame> mDecodeImageInfoQueue = new ArrayList<>();
    protected float[] logData;

    public abstract InitStatus init(int previewWidth, int previewHeight, RectF decodeScope, float decodeScopeScale,
                                    boolean decodeScopeFlipped, int cameraType, int previewRotation,
                                    String calcRegionServerModel, int captureWidth, int captureHeight,
                                    String decodeParamBase64, float iso, CoreModuleListener progressListener);

    public abstract void destruct();

    public abstract boolean isInvalidDevice();

    protected abstract void decodeFrameAsync(CameraController.ImageFrame imageFrame);

    protected void commonInitialization(int cameraType, int width, int height, CoreModuleListener progressListener) {
        mCameraFacing = cameraType;
        mFrameWidth = width;
        mFrameHeight = height;
        mDecodeProgressListener = progressListener;
        mLastProgress = 0;
        mLastPacketDetected = false;
        mLastTimeMillis = 0L;
        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            // Dropping frames left from an earlier session keeps them from being decoded against
            // the new frame size.
            mDecodeImageInfoQueue.clear();
        }
        synchronized (EXECUTOR_LOCK_OBJECT) {
            // A shut-down executor takes no tasks, so a fresh one is made; a live one is reused.
            if (mDecodeExecutor == null || mDecodeExecutor.isShutdown()) {
                mDecodeExecutor = Executors.newSingleThreadExecutor();
            }
        }
    }

    /**
     * The decode scope in frame pixels: the scope given in preview (view) pixels, scaled to the
     * frame; for a frame turned by 90 or 270 degrees against the view, x and y change places.
     */
    protected Rect getPixelDecodeScope(int previewWidth, int previewHeight, RectF decodeScope, float decodeScopeScale,
                                       int frameWidth, int frameHeight, int previewRotation, boolean flipped) {
        boolean turned = previewRotation == 90 || previewRotation == 270;
        float viewWidth = turned ? previewHeight : previewWidth;
        float viewHeight = turned ? previewWidth : previewHeight;
        RectF scope = turned
                ? new RectF(decodeScope.top, decodeScope.left, decodeScope.bottom, decodeScope.right)
                : new RectF(decodeScope);
        // A zero or negative view size would give infinite or negative scales, so the whole frame
        // becomes the scope instead.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return new Rect(0, 0, frameWidth, frameHeight);
        }
        // Example: a 1080x1920 preview at rotation 90 becomes a 1920x1080 view, and scope
        // (540,960)-(1080,1440) becomes (960,540)-(1440,1080). With a 1280x720 frame, sx = sy =
        // 0.667, giving (640,360)-(960,720).
        float sx = frameWidth / viewWidth;
        float sy = frameHeight / viewHeight;
        Rect rect = new Rect(Math.round(scope.left * sx), Math.round(scope.top * sy),
                Math.round(scope.right * sx), Math.round(scope.bottom * sy));
        if (flipped) {
            // Mirrors the rect across the frame's vertical centre: in a 1280-wide frame, x
            // 640..960 becomes 320..640.
            rect.set(frameWidth - rect.right, rect.top, frameWidth - rect.left, rect.bottom);
        }
        // intersect clips the rect to the frame in place and returns false when they do not
        // overlap; in that case the whole frame is used rather than an empty scope.
        if (!rect.intersect(0, 0, frameWidth, frameHeight)) {
            rect.set(0, 0, frameWidth, frameHeight);
        }
        return rect;
    }

    public void decodeFrame(CameraController.ImageFrame imageFrame) {
        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            // With the queue full, the frame is dropped and no task is submitted.
            if (mDecodeImageInfoQueue.size() >= IMAGE_QUEUE_MAX) {
                return;
            }
            mDecodeImageInfoQueue.add(imageFrame);
        }
        synchronized (EXECUTOR_LOCK_OBJECT) {
            // Without a live executor, the frame stays queued until commonInitialization clears
            // the queue.
            if (mDecodeExecutor == null || mDecodeExecutor.isShutdown()) {
                return;
            }
            // Each task takes the oldest frame, so frames are decoded in arrival order; a task
            // that finds the queue already emptied does nothing.
            mDecodeExecutor.submit(() -> {
                CameraController.ImageFrame next;
                synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
                    if (mDecodeImageInfoQueue.isEmpty()) {
                        return;
                    }
                    next = mDecodeImageInfoQueue.remove(0);
                }
                // Runs outside the queue lock, so new frames can be queued while this one decodes.
                decodeFrameAsync(next);
            });
        }
    }
}

/*
 * Runs a native zebra check over camera frames on one background thread and reports a status to a
 * listener. init builds a 27-value parameter array, starts a one-thread executor and sets up the
 * native checker for a frame size. checkFrame then queues up to four frames and submits one task
 * per call, and each task passes the oldest queued frame to checkFrameAsync. That method rebuilds
 * the native checker once more than ten seconds have passed since the last setup, runs the check,
 * and turns the returned status bits into a ZebraCheckStatus. Three separate locks guard the
 * native checker, the queue and the executor, and destruct stops the worker and releases the
 * native side.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.ImageFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import util.Logger;

/**
 * Annotated so code shrinking keeps this class; the nested ZebraImageInfo and ZebraCheckResult are
 * annotated the same way because they are handed to native code.
 */
@Keep
public class ZebraChecker {
    private final String TAG = ZebraChecker.class.getSimpleName();

    // declare native method.
    private static native void ndestructZebraChecker();
    /**
     * Sets up the native checker for a frame size from the parameter array; callers here treat 0
     * as success and any other value as failure.
     */
    private static native int ninitZebraChecker(int width, int height, float[] init_param, int init_param_num);
    /**
     * Checks one frame with the per-check parameter array and writes its outcome into the given
     * ZebraCheckResult instead of returning it.
     */
    private static native void ncheckZebra(ZebraImageInfo inputImage, float[] params,
                                              int param_num, ZebraCheckResult result);

    // load native library
    static {
        // Runs once when the class is first loaded, so the native library must be packaged with
        // the app before any ZebraChecker is created; loadLibrary throws UnsatisfiedLinkError
        // otherwise.
        System.loadLibrary("ZebraChecker");
    }

    /**
     * Event Listener
     */
    public interface DecodeAuthenticationListener {
        /**
         * Called on the executor thread after each frame that reaches the native check, with the
         * status as it stands after that frame; a result without the active bit repeats the
         * previous status.
         */
        void onDecodeAuthenticationFrame(ZebraCheckStatus result);
    }

    /**
     * Process status! Transition starts with [Inactive] and ends with [Completed] or [Failed]
     *  1) Start:       Inactive
     *  2) Waiting:     Checking,ImageRequired
     *  3) End:         Completed or Failed
     */
    public enum ZebraCheckStatus {
        Inactive,               // Checker is inactive.
        ImageRequired,          // Checker needs the next camera image.
        Checking,               // Checking is active. Not Require the next camera image.
        Completed,              // Completed. image data is positive. No more checking...
        Failed                  // Failed. image data is not positive.
    }

    // count of parameters.
    private final int ZEBRA_CHECKER_PARAM_NUM = 27;

    /* define parameters for Checking ZEBRA.
     * Most of following parameter is ratio to source picture width(&height).
     */
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_W_RATIO = 0.3f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_H_RATIO = 0.2f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_LEFT_RATIO = 0.35f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_CHECK_TOP_RATIO = 0.4f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_STEPW = 4.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_STEPH = 4.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_AVG_W_PIX_RATIO = 0.3f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_V_INTG_PIX_RATIO = 0.06f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_LUMINANCE_COEF = 0.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_UV_THRE = 12.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_UV_THRE_PIX_RATIO = 0.2f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_Y_THRE = 64.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_Y_THRE_PIX_RATIO = 0.25f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PIXLEV_MAX = 150.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PIX_DIFF_OVERLMT = 225.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_ZEB_DIFF_MAXLMT = 144.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_EDGE_R_THRE = 128.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_EDGE_F_THRE = 128.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_EDGE_THRE_PIX_RATIO = 0.3f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_L = 64.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_M = 128.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_H = 160.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_ZLEN_RATIO = 0.5f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_FULL_PTS = 300.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREL_PTS = 15.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREM_PTS = 35.0f;
    private final float ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREH_PTS = 50.0f;

    // return code from native method ninitZebraChecker
    private final int ZEBRA_CHECKER_INIT_RESULT_OK = 0;
    /**
     * init hands the native return code straight back to its caller, so callers compare against
     * these values; inside this class only the OK value is tested.
     */
    private final int ZEBRA_CHECKER_INIT_RESULT_NG = -1;

    // executor object
    private ExecutorService mZebraCheckExecutor;
    /**
     * Guards creation, use and shutdown of mZebraCheckExecutor; destruct takes NATIVE_LOCK_OBJECT
     * while holding it, and no code takes them the other way round, so the native lock stays
     * innermost.
     */
    private final Object EXECUTOR_LOCK_OBJECT = new Object();

    // queue of image frames waiting for check.
    private List<ImageFrame> mImageInfoQueue;
    /**
     * Upper bound on queued frames; with a single worker and one task per checkFrame call, it
     * limits how many frames wait while a check runs.
     */
    private final int ZEBRA_CHECK_IMAGE_INFO_MAX = 4;

    // time of last finish init zebra checker from native. use for re-setup native.
    private long mNativeInitTimeMillis;
    /**
     * 10 * 1000 = 10 000 ms; the test is strictly greater, so a check 10 001 ms after setup
     * triggers a rebuild and one at exactly 10 000 ms does not.
     */
    private final long REFRESH_PERIOD_MILLIS = 10 * 1000;

    // lock object avoid to concurrent call.
    private final Object NATIVE_LOCK_OBJECT = new Object();

    /**
     * Wraps a frame for the native check; it refers to the frame's own data array rather than
     * copying it. Width and height come from init, not from the frame.
     */
    @Keep
    class ZebraImageInfo {
        public byte[] image;
        public int width;
        public int height;
        public int yPlaneSize;
        public int yRowStride;
        public int uPlaneSize;
        public int uRowStride;
        public int uPixelStride;
        ZebraImageInfo(ImageFrame srcFrame,int width, int height) {
            image = srcFrame.data;
            this.width = width;
            this.height = height;
            yPlaneSize = srcFrame.yPlaneSize;
            yRowStride = srcFrame.yRowStride;
            uPlaneSize = srcFrame.uPlaneSize;
            uRowStride = srcFrame.uvRowStride;
            uPixelStride = srcFrame.uvPixelStride;
        }
    }

    /**
     * Filled in by ncheckZebra. processStatus is a bit set, and this class reads only its ACTIVE,
     * COMPLETED and LATEST_Z_ZERO bits.
     */
    @Keep
    class ZebraCheckResult {
        public static final int PROCESS_STATUS_ACTIVE = 0x80;
        public static final int PROCESS_STATUS_LATEST_Z_ZERO = 0x1;
        public static final int PROCESS_STATUS_IMAGE_REQUIRED = 0x40;
        public static final int PROCESS_STATUS_COMPLETED = 0x20;

        public int checkedFrameCount;
        public int progress;
        public int zLenPctL;
        public int zLenPctM;
        public int zLenPctH;
        /**
         * A signed byte, so a value of 0x80 reads as -128; masking with the int 0x80 still works
         * because sign extension keeps bit 7 set.
         */
        public byte processStatus;
    }

    // init status of Checker.
    private boolean mIsInitialized = false;     // Initialized flag.
    /**
     * Starts Inactive and becomes Checking only after a successful init; checkFrameAsync moves it
     * from there, and init resets it to Inactive when re-initializing.
     */
    private ZebraCheckStatus mProcessStatus = ZebraCheckStatus.Inactive;

    private int mSrcWidth;
    private int mSrcHeight;

    /**
     * All zeros until init fills it; the periodic native rebuild reuses it, so the rebuild gets
     * the same values as the last init.
     */
    private float[] mInitParamArray = new float[ZEBRA_CHECKER_PARAM_NUM];

    /**
     * Stored only when native init succeeds, so a failed init keeps the previous listener.
     */
    private DecodeAuthenticationListener mEventListener;


    /**
     * Stamps a setup time at construction; init overwrites it when native setup succeeds.
     */
    public ZebraChecker() {
        mImageInfoQueue = new ArrayList<>();
        mNativeInitTimeMillis = System.currentTimeMillis();
    }

   /**
    * Runs on the worker thread while the task in checkFrame holds the queue lock, so an enqueue in
    * checkFrame waits until the whole check and the listener call are done.
    */
   private void checkFrameAsync(ImageFrame srcImage) {
        if (!mIsInitialized) {
            return;
        }

        // Only these two states lead to a native check; once Completed is reached, later frames
        // are dropped without a listener call until init starts a new run.
        if (mProcessStatus == ZebraCheckStatus.Checking || mProcessStatus == ZebraCheckStatus.ImageRequired) {
            // parameters for checking.
            float[] param = {ZEBRA_CHECKER_PARAM_INDEX_CHECK_W_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_CHECK_H_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_CHECK_LEFT_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_CHECK_TOP_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_STEPW,
                    ZEBRA_CHECKER_PARAM_INDEX_STEPH,
                    ZEBRA_CHECKER_PARAM_INDEX_AVG_W_PIX_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_V_INTG_PIX_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_LUMINANCE_COEF,
                    ZEBRA_CHECKER_PARAM_INDEX_UV_THRE,
                    ZEBRA_CHECKER_PARAM_INDEX_UV_THRE_PIX_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_Y_THRE,
                    ZEBRA_CHECKER_PARAM_INDEX_Y_THRE_PIX_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_PIXLEV_MAX,
                    ZEBRA_CHECKER_PARAM_INDEX_PIX_DIFF_OVERLMT,
                    ZEBRA_CHECKER_PARAM_INDEX_ZEB_DIFF_MAXLMT,
                    ZEBRA_CHECKER_PARAM_INDEX_EDGE_R_THRE,
                    ZEBRA_CHECKER_PARAM_INDEX_EDGE_F_THRE,
                    ZEBRA_CHECKER_PARAM_INDEX_EDGE_THRE_PIX_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_L,
                    ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_M,
                    ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_H,
                    ZEBRA_CHECKER_PARAM_INDEX_ZLEN_RATIO,
                    ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_FULL_PTS,
                    ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREL_PTS,
                    ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREM_PTS,
                    ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREH_PTS
            };

            // input image for native.
            ZebraImageInfo imageInfo = new ZebraImageInfo(srcImage,mSrcWidth,mSrcHeight);
            // A fresh result for each frame, so no field carries over from an earlier check.
            ZebraCheckResult result = new ZebraCheckResult();

            // check time of init avoid to long process time. if over time, re-setup.
            long currentTimeMillis = System.currentTimeMillis();
            long timeDiff = currentTimeMillis - mNativeInitTimeMillis;
            Logger.log(Logger.LogLevel.DEBUG, TAG, "LastInit:"+mNativeInitTimeMillis+
                    ", Current:"+ currentTimeMillis+ ", TimeDiff:"+timeDiff);
            // Example: setup at 0 ms and a frame at 12 000 ms give a difference of 12 000, above
            // 10 000, so the checker is destroyed and rebuilt with the stored size and parameters.
            // If the rebuild fails, mIsInitialized stays false and later checkFrame calls return
            // at once until init succeeds.
            if (timeDiff > REFRESH_PERIOD_MILLIS) {
                synchronized (NATIVE_LOCK_OBJECT) {
                    ndestructZebraChecker();
                    mIsInitialized = false;
                    int ninitReturnValue =
                            ninitZebraChecker(mSrcWidth, mSrcHeight, mInitParamArray, ZEBRA_CHECKER_PARAM_NUM);
                    if (ninitReturnValue == ZEBRA_CHECKER_INIT_RESULT_OK) {
                        mIsInitialized = true;
                        // Uses the time read for this frame, so the next ten-second window counts
                        // from when this frame was taken up.
                        mNativeInitTimeMillis = currentTimeMillis;
                    } else {
                        return;
                    }
                }
            }

            // call to native do Checking ZEBRA. destruct may have released the native checker
            // since the check above, so it is checked again under the native lock.
            synchronized (NATIVE_LOCK_OBJECT) {
                if (!mIsInitialized) {
                    return;
                }
                // Runs under the native lock so destruct or init cannot release the checker during
                // the call; param has the same 27 values in the same order as mInitParamArray,
                // matching the count passed.
                ncheckZebra(imageInfo, param, ZEBRA_CHECKER_PARAM_NUM, result);
            }
            Logger.log(Logger.LogLevel.DEBUG, TAG, "ZebraCheckResult...ProcessStatus=" + result.processStatus);
            // Examples: 0xA0 (ACTIVE and COMPLETED) gives Completed, 0x80 gives Checking, 0x81
            // gives ImageRequired, and 0x00 leaves mProcessStatus unchanged. COMPLETED is tested
            // first, so 0xA1 still gives Completed.
            if ((result.processStatus & ZebraCheckResult.PROCESS_STATUS_ACTIVE) != 0) {
                if ((result.processStatus & ZebraCheckResult.PROCESS_STATUS_COMPLETED) != 0) {
                    Logger.log(Logger.LogLevel.DEBUG, TAG, "ZebraCheckResult...Completed!!.");
                    mProcessStatus = ZebraCheckStatus.Completed;

                } else if ((result.processStatus & ZebraCheckResult.PROCESS_STATUS_LATEST_Z_ZERO) == 0) {
                    Logger.log(Logger.LogLevel.DEBUG, TAG, "ZebraCheckResult...Checking.");
                    mProcessStatus = ZebraCheckStatus.Checking;

                } else {
                    Logger.log(Logger.LogLevel.WARN, TAG, "ZebraCheckResult...ImageRequired.");
                    mProcessStatus = ZebraCheckStatus.ImageRequired;
                }
            } else {
                Logger.log(Logger.LogLevel.WARN, TAG, "ZebraCheckResult...NotActive.");
            }
            // The listener runs on the worker thread while the queue lock is still held.
            if (mEventListener != null) {
                mEventListener.onDecodeAuthenticationFrame(mProcessStatus);
            }
        }
    }

    /**
     * Returns at once before a successful init or after destruct. Each call that gets past the
     * init check queues at most one frame.
     */
    public void checkFrame(ImageFrame srcImage) {

        if (!mIsInitialized) {
            return;
        }

        // When the queue already holds 4 frames the new frame is dropped, but a task is still
        // submitted below. That task then checks the oldest queued frame, or logs a warning if the
        // queue is empty. The queue is shared with the worker and init, so it is used under its lock.
        synchronized (mImageInfoQueue) {
            if ( mImageInfoQueue.size() < ZEBRA_CHECK_IMAGE_INFO_MAX ) {
                mImageInfoQueue.add(srcImage);
                Logger.log(Logger.LogLevel.DEBUG, TAG, "Add Image to mImageInfoQueue. Current Size:" + mImageInfoQueue.size());
            }
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (mImageInfoQueue) {
                    if (mImageInfoQueue.size() > 0) {
                        // remove(0) takes the oldest frame, so frames are checked in the order
                        // they were queued.
                        checkFrameAsync(mImageInfoQueue.remove(0));
                    } else {
                        Logger.log(Logger.LogLevel.WARN, TAG + "<DecodeDebug>- ZebraChecker#checkFrame(HandlerThread)", "mImageInfoQueue is empty. ");
                    }
                }
            }
        };
        synchronized (EXECUTOR_LOCK_OBJECT) {
            // After destruct the field is null; a shut-down executor would reject the task with
            // RejectedExecutionException, so isShutdown is tested before submitting.
            if (mZebraCheckExecutor == null || mZebraCheckExecutor.isShutdown()) {
                return;
            }
            mZebraCheckExecutor.submit(r);
        }
    }
    /**
     * shutdownNow interrupts a running task but cannot stop a native call already under way;
     * taking the native lock afterwards waits for that call to end before the native checker is
     * released. The queue and mProcessStatus are left as they are.
     */
    public void destruct() {
        synchronized (EXECUTOR_LOCK_OBJECT) {
            // destroy executor.
            if (mZebraCheckExecutor != null) {
                // forces thread to stop
                mZebraCheckExecutor.shutdownNow();
                mZebraCheckExecutor = null;
            }

            // destruct native
            synchronized (NATIVE_LOCK_OBJECT) {
                ndestructZebraChecker();
                mIsInitialized = false;
            }
        }
    }

    /**
     * Returns the native setup code, 0 on success. Parameters, executor and native checker are set
     * up in that order; if setup fails the new executor still exists, but mIsInitialized stays
     * false, so checkFrame does nothing. Calling it again restarts a run with a new size and
     * listener.
     */
    public int init(int width, int height, DecodeAuthenticationListener listener) {

        mInitParamArray = new float[] {
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_W_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_H_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_LEFT_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_CHECK_TOP_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_STEPW,
                ZEBRA_CHECKER_PARAM_INDEX_STEPH,
                ZEBRA_CHECKER_PARAM_INDEX_AVG_W_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_V_INTG_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_LUMINANCE_COEF,
                ZEBRA_CHECKER_PARAM_INDEX_UV_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_UV_THRE_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_Y_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_Y_THRE_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_PIXLEV_MAX,
                ZEBRA_CHECKER_PARAM_INDEX_PIX_DIFF_OVERLMT,
                ZEBRA_CHECKER_PARAM_INDEX_ZEB_DIFF_MAXLMT,
                ZEBRA_CHECKER_PARAM_INDEX_EDGE_R_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_EDGE_F_THRE,
                ZEBRA_CHECKER_PARAM_INDEX_EDGE_THRE_PIX_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_L,
                ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_M,
                ZEBRA_CHECKER_PARAM_INDEX_THRESHOLD_H,
                ZEBRA_CHECKER_PARAM_INDEX_ZLEN_RATIO,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_FULL_PTS,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREL_PTS,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREM_PTS,
                ZEBRA_CHECKER_PARAM_INDEX_PROGRESS_THREH_PTS
        };

        // destruct lib before setup for safe area.
        if (mIsInitialized) {
            // Releasing the old checker, resetting the status and emptying the queue keep frames
            // queued for the old size from reaching the new checker; tasks already submitted then
            // find the queue empty and only log a warning.
            synchronized (NATIVE_LOCK_OBJECT) {
                ndestructZebraChecker();
                mIsInitialized = false;
            }
            mProcessStatus = ZebraCheckStatus.Inactive;
            synchronized (mImageInfoQueue) {
                mImageInfoQueue.clear();
            }
        }

        synchronized (EXECUTOR_LOCK_OBJECT) {
            // A worker left by an earlier init is stopped first.
            if (mZebraCheckExecutor != null) {
                mZebraCheckExecutor.shutdownNow();
            }
            // A single thread, so checks never run in parallel and queued frames are handled one
            // at a time; the thread is given the highest priority.
            mZebraCheckExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread th = new Thread(r);
                    th.setPriority(Thread.MAX_PRIORITY);
                    return th;
                }
            });
        }

        // Success alone stores size, setup time, status and listener, so a failed call leaves the
        // previous size and listener in place.
        synchronized (NATIVE_LOCK_OBJECT) {
            int ninitReturnValue = ninitZebraChecker(width, height, mInitParamArray, ZEBRA_CHECKER_PARAM_NUM);
            /* Initialized NOW. */
            if (ninitReturnValue == ZEBRA_CHECKER_INIT_RESULT_OK) {
                mNativeInitTimeMillis = System.currentTimeMillis();
                mSrcWidth = width;
                mSrcHeight = height;
                mIsInitialized = true;
                // Set here so the first frame after init passes the state test in checkFrameAsync.
                mProcessStatus = ZebraCheckStatus.Checking;
                mEventListener = listener;
            }
            return ninitReturnValue;
        }
    }
}

/*
 * Drives frame decoding through a core module driver, optionally gated behind an authentication
 * check run by a ZebraChecker. Each setupDecode resets the gate and the status-filter state,
 * initialises the checker and the driver with either camera-derived or explicit image sizes, and
 * stores the listener that receives every result. When the FrameID configuration asks for decoding
 * after authentication, frames go to the checker until it reports Completed, and to the driver
 * after that. Status changes pass through onDecodeStatusChanged, including those mapped from
 * checker results. It drops Stopped notices and holds back quick flips between the two
 * authentication phases before forwarding. setCoreModuleDriver must run before setupDecode,
 * because setup calls init on the driver.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.scanner;

import androidx.annotation.Keep;

import logging.Logger;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeSequence;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.DecodeScanner;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.DecodeProgress;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.WMIDCoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.ZebraChecker;

import java.lang.reflect.Constructor;

@Keep
public final class FrameIDScanner extends DecodeScanner implements ZebraChecker.DecodeAuthenticationListener {
    private static final String TAG = FrameIDScanner.class.getSimpleName();

    /**
     * Returned by getCoreModuleDriverClassName and names the same class that setCoreModuleDriver
     * instantiates.
     */
    private static final String WM_ID_CORE_MODULE_DRIVER_CLASS_NAME =
            "com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.WMIDCoreModuleDriver";
    private static final String ZEBRA_DETECTOR_CLASS_NAME =
            "com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.ZebraChecker";

    private CoreModuleDriver mCoreModuleDriver;
    private CoreModuleDriver.CoreModuleListener mDecodeProgressListener;

    /**
     * Phase of the last status received by onDecodeStatusChanged, whichever branch handled it;
     * used to count consecutive repeats.
     */
    private DecodePhase mPreviousDecodePhase = DecodePhase.Stopped;
    /**
     * The repeat count starts at 0 on the first notice of a new phase. A flip from
     * ExecutingAuthentication to AuthenticationImageRequired therefore needs 11 consecutive
     * notices, and the reverse flip needs 4.
     */
    private final int NOTIFY_COUNT_REQUIRED = 10;
    private final int NOTIFY_COUNT_EXECUTING = 3;
    /**
     * Repeats of mPreviousDecodePhase beyond its first notice. It resets to 0 when the phase
     * changes, when a notice is forwarded, or when Stopped, Decoding or AuthenticationFailed
     * arrives.
     */
    private int mSameNotifyCount = 0;
    /**
     * Last authentication phase let through by the filter. Stopped means none yet this session,
     * which lets the first such phase through at once.
     */
    private DecodePhase mPreviousChangeDecodePhase = DecodePhase.Stopped;

    /**
     * Becomes true once the checker reports Completed. Until then, under
     * DecodeAfterAuthentication, frames go to the checker instead of the driver.
     */
    private boolean mIsFrameIDScanAllowed = false;
    private ZebraChecker mZebraChecker;

    @Keep
    protected FrameIDScanner() {
        // One checker is created per scanner and re-initialised on each setupDecode.
        this.mZebraChecker = new ZebraChecker();
    }

    @Override
    public void setCoreModuleDriver(DecodeType decodeType) {
        try {
            // Uses the declared no-arg constructor, made accessible so a non-public one works. If
            // reflection fails, the error is only logged and mCoreModuleDriver keeps its previous
            // value, which is null if it was never set.
            Constructor<? extends CoreModuleDriver> ctor =
                    WMIDCoreModuleDriver.class.asSubclass(CoreModuleDriver.class).getDeclaredConstructor();
            ctor.setAccessible(true);
            mCoreModuleDriver = ctor.newInstance();
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void setupDecode(ScanParams scanParams,
                            int viewId,
                            int viewSide,
                            CameraDriver cameraDriver,
                            float baseZoomRatio,
                            CoreModuleDriver.CoreModuleListener decodeProgressListener) {
        // Clearing the gate makes every session pass authentication again before decoding under
        // DecodeAfterAuthentication.
        mIsFrameIDScanAllowed = false;
        this.mDecodeProgressListener = decodeProgressListener;
        // The checker gets the camera frame size and this scanner as its listener, so its results
        // return through onDecodeAuthenticationFrame.
        this.mZebraChecker.init(cameraDriver.getWidth(), cameraDriver.getHeight(), this);
        this.mCoreModuleDriver.init(scanParams.width,
                scanParams.height,
                scanParams.area,
                scanParams.density,
                cameraDriver.isCameraOptionEnabled(),
                viewId,
                viewSide,
                cameraDriver.getCameraInfo(),
                cameraDriver.getWidth(),
                cameraDriver.getHeight(),
                cameraDriver.getParameters(),
                baseZoomRatio,
                decodeProgressListener);
        // Resetting the filter state lets the first authentication phase of the new session be
        // forwarded immediately.
        mPreviousDecodePhase = DecodePhase.Stopped;
        mSameNotifyCount = 0;
        mPreviousChangeDecodePhase = DecodePhase.Stopped;
    }

    @Override
    public void setupDecode(ScanParams scanParams,
                            int viewId,
                            int viewSide,
                            int imageWidth,
                            int imageHeight,
                            CoreModuleDriver.CoreModuleListener decodeProgressListener) {
        mIsFrameIDScanAllowed = false;
        this.mDecodeProgressListener = decodeProgressListener;
        // With no camera, the checker and driver use the given image size, and the camera-only
        // arguments to init are fixed to false, null and -1.0f.
        this.mZebraChecker.init(imageWidth, imageHeight, this);
        this.mCoreModuleDriver.init(scanParams.width,
                scanParams.height,
                scanParams.area,
                scanParams.density,
                false,
                viewId,
                viewSide,
                null,
                imageWidth,
                imageHeight,
                null,
                -1.0f,
                decodeProgressListener);
        mPreviousDecodePhase = DecodePhase.Stopped;
        mSameNotifyCount = 0;
        mPreviousChangeDecodePhase = DecodePhase.Stopped;
    }

    @Override
    public void tearDownDecode() {
        // The stored listener is left in place after both are destructed.
        this.mZebraChecker.destruct();
        this.mCoreModuleDriver.destruct();
    }

    @Override
    public void onImageAvailable(CameraController.ImageFrame frame) {
        // The gate applies only when a configuration exists and its FrameID DECODE_SEQUENCE entry
        // is DecodeAfterAuthentication. Otherwise every frame goes straight to the driver.
        if (mDecodeConfiguration != null) {
            if (DecodeSequence.DecodeAfterAuthentication == mDecodeConfiguration.getConfigurations(DecodeType.FrameID)
                    .get(DecodeConfiguration.Key.DECODE_SEQUENCE.toString())) {
                if (!mIsFrameIDScanAllowed) {
                    mZebraChecker.checkFrame(frame);
                    return;
                }
            }
        }

        if (null == mCoreModuleDriver) {
            return;
        }
        mCoreModuleDriver.decodeFrame(frame);
    }

    @Override
    public void onDecodeFrame(CoreModuleDriver.DecodedFrame decodedFrame) {
        // Forwards to the listener stored by setupDecode, so setupDecode must have run first.
        this.mDecodeProgressListener.onDecodeFrame(decodedFrame);
    }

    @Override
    public void onUpdateDecodeProgress(DecodeProgress decodeProgress) {
        this.mDecodeProgressListener.onUpdateDecodeProgress(decodeProgress);
    }

    @Override
    public void onChangePacketDetected(boolean detected) {
        // not implement
    }

    @Override
    public void onDecodeStatusChanged(DecodeStatus decodeStatus) {
        // Stopped is never forwarded and only resets the counter. mPreviousChangeDecodePhase is
        // untouched, so filtering continues from the last forwarded phase.
        if (decodeStatus.getDecodePhase() == DecodePhase.Stopped) {
            // Ignore stopped notify.
            mPreviousDecodePhase = decodeStatus.getDecodePhase();
            mSameNotifyCount = 0;
            return;
        }

        // Authentication phases are only passed on once they have repeated often enough.
        if ((decodeStatus.getDecodePhase() != DecodePhase.Decoding) &&
                (decodeStatus.getDecodePhase() != DecodePhase.AuthenticationFailed)) {
            if (decodeStatus.getDecodePhase() == mPreviousDecodePhase) {
                mSameNotifyCount++;
            } else {
                mSameNotifyCount = 0;
            }
            mPreviousDecodePhase = decodeStatus.getDecodePhase();

            boolean execNotify = false;
            // A repeat of the phase already forwarded is dropped. So is any change between
            // authentication phases other than the two pairs below, unless nothing has been
            // forwarded yet this session.
            if (mPreviousChangeDecodePhase != decodeStatus.getDecodePhase()) {
                if ((mPreviousChangeDecodePhase == DecodePhase.Stopped) ||
                        (decodeStatus.getDecodePhase() == DecodePhase.Decoding) ||
                        (decodeStatus.getDecodePhase() == DecodePhase.AuthenticationFailed)) {
                    execNotify = true;
                }
                // Execute while it is continuous more than Notify Count Required.
                else {
                    // Example: the last forwarded phase is AuthenticationImageRequired and
                    // ExecutingAuthentication then arrives four times. The counter reads 0, 1, 2,
                    // 3, so the fourth notice reaches NOTIFY_COUNT_EXECUTING and is forwarded.
                    if ((mPreviousChangeDecodePhase == DecodePhase.ExecutingAuthentication &&
                            decodeStatus.getDecodePhase() == DecodePhase.AuthenticationImageRequired &&
                            mSameNotifyCount >= NOTIFY_COUNT_REQUIRED) ||
                            (mPreviousChangeDecodePhase == DecodePhase.AuthenticationImageRequired &&
                                    decodeStatus.getDecodePhase() == DecodePhase.ExecutingAuthentication &&
                                    mSameNotifyCount >= NOTIFY_COUNT_EXECUTING)) {
                        execNotify = true;
                    }
                }
            }
            if (execNotify) {
                mSameNotifyCount = 0;
                mPreviousChangeDecodePhase = decodeStatus.getDecodePhase();
            } else {
                return;
            }
        } else {
            // Decoding and AuthenticationFailed are forwarded at once, without updating
            // mPreviousChangeDecodePhase.
            mSameNotifyCount = 0;
            mPreviousDecodePhase = decodeStatus.getDecodePhase();
        }

        this.mDecodeProgressListener.onDecodeStatusChanged(decodeStatus);
    }

    @Override
    public void onDecodeAuthenticationFrame(ZebraChecker.ZebraCheckStatus status) {
        // The flag is set before the status is forwarded, so the next frame already goes to the
        // driver.
        if (status == ZebraChecker.ZebraCheckStatus.Completed) {
            mIsFrameIDScanAllowed = true;
        }

        // The checker status becomes a phase and runs through onDecodeStatusChanged, so it gets
        // the same filtering. Nothing is sent while no driver exists, and any unlisted status maps
        // to AuthenticationFailed, which is forwarded at once.
        if (mCoreModuleDriver != null) {
            DecodePhase decodePhase = DecodePhase.Stopped;
            switch (status) {
                case ImageRequired:
                    decodePhase = DecodePhase.AuthenticationImageRequired;
                    break;
                case Checking:
                    decodePhase = DecodePhase.ExecutingAuthentication;
                    break;
                case Completed:
                    decodePhase = DecodePhase.Decoding;
                    break;
                default:
                    decodePhase = DecodePhase.AuthenticationFailed;
            }
            onDecodeStatusChanged(new DecodeStatus(decodePhase));
        }
    }

    @Override
    public String getCoreModuleDriverClassName() {
        return WM_ID_CORE_MODULE_DRIVER_CLASS_NAME;
    }
}

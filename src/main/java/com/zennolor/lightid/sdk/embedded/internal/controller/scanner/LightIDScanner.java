/*
 * Wraps an IDCoreModuleDriver as a DecodeScanner with no authentication step and no status
 * filtering. setCoreModuleDriver creates the driver, and either setupDecode overload initialises
 * it and stores the listener. Each available frame is then handed to the driver, and decoded
 * frames, status changes and progress updates go unchanged to that listener until tearDownDecode
 * destructs the driver. setCoreModuleDriver must precede setupDecode, and setupDecode must precede
 * any callback, since neither step checks the field it uses for null.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.scanner;

import androidx.annotation.Keep;

import logging.Logger;

import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.DecodeScanner;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.DecodeProgress;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.IDCoreModuleDriver;

import java.lang.reflect.Constructor;

@Keep
public final class LightIDScanner extends DecodeScanner {
    private static final String TAG = LightIDScanner.class.getSimpleName();

    /**
     * Returned by getCoreModuleDriverClassName and names the class that setCoreModuleDriver
     * instantiates.
     */
    private static final String LIGHT_ID_CORE_MODULE_DRIVER_CLASS_NAME =
            "com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.IDCoreModuleDriver";

    private CoreModuleDriver mCoreModuleDriver;
    /**
     * Set by setupDecode and kept after tearDownDecode; every callback forwards to it.
     */
    private CoreModuleDriver.CoreModuleListener mDecodeProgressListener;

    @Keep
    protected LightIDScanner() {
        // not implement
    }

    @Override
    public void setCoreModuleDriver(DecodeType decodeType) {

        try {
            // The declared no-arg constructor is made accessible so a non-public one works. If
            // reflection fails, the error is only logged and the field keeps its previous value,
            // null if never set.
            Constructor<? extends CoreModuleDriver> ctor =
                    IDCoreModuleDriver.class.asSubclass(CoreModuleDriver.class).getDeclaredConstructor();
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
        this.mDecodeProgressListener = decodeProgressListener;
        // Camera-backed setup: size, camera info, parameters and option flag all come from the
        // camera driver.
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
    }

    @Override
    public void setupDecode(ScanParams scanParams, int viewId, int viewSide, int imageWidth,
                            int imageHeight, CoreModuleDriver.CoreModuleListener decodeProgressListener) {
        this.mDecodeProgressListener = decodeProgressListener;
        // Setup without a camera: the image size is passed in and the camera-only arguments are
        // fixed to false, null and -1.0f.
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
    }

    @Override
    public void tearDownDecode() {
        this.mCoreModuleDriver.destruct();
    }

    @Override
    public void onImageAvailable(CameraController.ImageFrame frame) {
        // Frames arriving before a driver exists are dropped instead of failing.
        if (null == mCoreModuleDriver) {
            return;
        }
        mCoreModuleDriver.decodeFrame(frame);
    }

    @Override
    public void onDecodeFrame(CoreModuleDriver.DecodedFrame decodedFrame) {
        this.mDecodeProgressListener.onDecodeFrame(decodedFrame);
    }

    @Override
    public void onDecodeStatusChanged(DecodeStatus decodeStatus) {
        // Every status, Stopped included, is forwarded immediately with no repeat counting.
        this.mDecodeProgressListener.onDecodeStatusChanged(decodeStatus);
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
    public String getCoreModuleDriverClassName() {
        return LIGHT_ID_CORE_MODULE_DRIVER_CLASS_NAME;
    }
}

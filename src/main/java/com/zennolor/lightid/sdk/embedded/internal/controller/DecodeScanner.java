/*
 * Base for scanners that join camera frames to a core module decoder; it listens both for decode
 * results from CameraController and for progress, packet and status reports from a
 * CoreModuleDriver. getScanner picks the FrameID scanner for DecodeType.FrameID and the light-ID
 * scanner for every other type. It creates the scanner by reflection through its no-argument
 * constructor and then gives it the decode configuration. Subclasses choose their driver with
 * setCoreModuleDriver, set decoding up through one of the two setupDecode overloads, and stop it
 * with tearDownDecode.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.graphics.RectF;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;

import java.lang.reflect.Constructor;

/**
 * Takes camera frames of one decode type to its core module, and the module's reports back to
 * the controller. {@link #getScanner} builds the scanner of a decode type by its class name.
 */
public abstract class DecodeScanner implements CameraController.DecodeResultListener,
        CoreModuleDriver.CoreModuleListener {
    private static final String LIGHT_ID_SCANNER =
            "com.zennolor.lightid.sdk.embedded.internal.controller.scanner.LightIDScanner";
    private static final String FRAME_ID_SCANNER =
            "com.zennolor.lightid.sdk.embedded.internal.controller.scanner.FrameIDScanner";

    /** The preview the decode area is given in: its size in pixels, the area, and the display density. */
    public class ScanParams {
        public int width;
        public int height;
        public RectF area;
        public float density;
    }

    /**
     * Set by getScanner only after construction, so it is still null while a subclass constructor
     * runs.
     */
    protected DecodeConfiguration mDecodeConfiguration;

    public static DecodeScanner getScanner(ScanMode scanMode, DecodeType decodeType, DecodeConfiguration configuration) {
        // Calling equals on the constant keeps a null decodeType from throwing; null then falls to
        // the light-ID scanner.
        String name = DecodeType.FrameID.equals(decodeType) ? FRAME_ID_SCANNER : LIGHT_ID_SCANNER;
        try {
            Constructor<? extends DecodeScanner> constructor = Class.forName(name)
                    .asSubclass(DecodeScanner.class).getDeclaredConstructor();
            // Lets the no-argument constructor be called even when the subclass does not make it
            // public.
            constructor.setAccessible(true);
            DecodeScanner scanner = constructor.newInstance();
            scanner.mDecodeConfiguration = configuration;
            return scanner;
        } catch (Exception e) {
            throw new RuntimeException("Unsupported!!", e);
        }
    }

    public abstract void setCoreModuleDriver(DecodeType decodeType);

    /**
     * The live-camera setup: frames come through a CameraDriver and a base zoom ratio; the
     * overload below takes a fixed image width and height instead.
     */
    public abstract void setupDecode(ScanParams scanParams, int viewId, int viewSide, CameraDriver cameraDriver,
                                     float baseZoomRatio, CoreModuleDriver.CoreModuleListener decodeProgressListener);

    public abstract void setupDecode(ScanParams scanParams, int viewId, int viewSide, int imageWidth, int imageHeight,
                                     CoreModuleDriver.CoreModuleListener decodeProgressListener);

    public abstract void tearDownDecode();

    public abstract String getCoreModuleDriverClassName();
}

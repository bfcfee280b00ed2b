/*
 * Static, instance-free holder of AR state. setup stores the surface view and event listener,
 * configure and setUp record the camera frame size, and reset and release clear them again. Every
 * status query reports AR as absent or stopped, and every start call returns -1, so callers always
 * take the non-AR path. Only isSpecified and resolveMode look at their input. All fields are
 * static and shared by every caller in the process.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.ar;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.artoolkit.ar.base.AREventListenerInterface;

/**
 * The SDK's AR (marker tracking with ARToolKit) around the camera drivers. This build carries no
 * AR engine: AR is never available, and a router id names a marker only when it says
 * "marker:&lt;name&gt;".
 */
public final class ARSupport {
    private static GLSurfaceView view;
    private static AREventListenerInterface listener;
    private static int frameWidth;
    private static int frameHeight;

    private ARSupport() {
    }

    public static boolean isSpecified(String routerId) {
        // Null is never a marker, and the prefix check is case-sensitive: "marker:logo" names one,
        // "Marker:logo" does not.
        return routerId != null && routerId.startsWith("marker:");
    }

    public static void setup(Context context, GLSurfaceView glSurfaceView, AREventListenerInterface eventListener) {
        view = glSurfaceView;
        listener = eventListener;
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean isRunning() {
        return false;
    }

    /** The tracking mode a router id asks for: 1 (none named, the default mode applies), 2 a marker. */
    public static int resolveMode(String routerId) {
        // Example: "marker:logo" gives 2, and null or any other id gives 1.
        return isSpecified(routerId) ? 2 : 1;
    }

    public static int defaultMode() {
        // The default is 2, the same value resolveMode gives for a named marker.
        return 2;
    }

    /** Readies tracking for a marker; -1: there is no engine to ready. */
    public static int initialize(String arParam) {
        return -1;
    }

    /** Starts tracking; -1: there is no engine to start. */
    public static int start() {
        return -1;
    }

    /** The camera frames' and the view's sizes and the sensor orientation tracking works with. */
    public static void configure(int previewWidth, int previewHeight, int outputWidth, int outputHeight, int orientation) {
        frameWidth = previewWidth;
        frameHeight = previewHeight;
    }

    /**
     * Unlike configure, setUp takes the frame size as its first two arguments, and only those two
     * are kept.
     */
    public static void setUp(int frameWidth, int frameHeight, int previewWidth, int previewHeight, int orientation,
                             int mode) {
        ARSupport.frameWidth = frameWidth;
        ARSupport.frameHeight = frameHeight;
    }

    /** A camera frame for tracking; without an engine nothing tracks it. */
    public static void processFrame(byte[] frame, int width, int height, int ySize, int uSize, int vSize,
                                    int yRowStride, int uvRowStride, int uvPixelStride) {
    }

    public static void stopProcessing() {
    }

    public static void stop() {
    }

    public static void reset() {
        frameWidth = 0;
        frameHeight = 0;
    }

    public static void release() {
        // reset runs first, so release clears the frame size as well as dropping the view and
        // listener references.
        reset();
        view = null;
        listener = null;
    }
}

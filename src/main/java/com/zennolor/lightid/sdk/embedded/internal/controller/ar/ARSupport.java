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

    private ARSupport() {
    }

    public static boolean isSpecified(String routerId) {
        return routerId != null && routerId.startsWith("marker:");
    }

    public static void setup(Context context, GLSurfaceView glSurfaceView, AREventListenerInterface eventListener) {
        view = glSurfaceView;
        listener = eventListener;
    }

    public static boolean isAvailable() {
        return false;
    }
}

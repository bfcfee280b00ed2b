/*
 * Declares the JNI entry points of the WM decoder: init, a per-frame setImage that returns a
 * WMResult, and uninit.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import androidx.annotation.Keep;

@Keep
class WMNativeCore {
    public static native void init();
    public static native WMResult setImage(byte[] data, int width, int height, long time);
    public static native void uninit();
}

/*
 * Holder that the native decoder fills by field name; @Keep stops code shrinking from removing or
 * renaming the class and its members.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import androidx.annotation.Keep;

/** What the frame-ID decoder (WMNativeCore) answers for a frame; filled by the native code. */
@Keep
public class WMResult {
    public int protocol;
    public float progress;
    public int status;
    public String id;

    @Keep
    public WMResult() {
    }
}

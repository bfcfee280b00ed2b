/*
 * Immutable wrapper around one DecodePhase, passed from the decode controller through SDKCore to
 * the app's listener and to the target view.
 */
package com.zennolor.lightid.sdk.embedded;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;

/** The phase a decode is in, as the scanners report it. */
@Keep
public class DecodeStatus {
    private final DecodePhase decodePhase;

    public DecodeStatus(DecodePhase decodePhase) {
        this.decodePhase = decodePhase;
    }

    @Keep
    public DecodePhase getDecodePhase() {
        return decodePhase;
    }

    @Override
    public String toString() {
        return "DecodeStatus{" + decodePhase + "}";
    }
}

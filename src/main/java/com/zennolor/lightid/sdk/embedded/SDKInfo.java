/*
 * Immutable snapshot whose constructor is package-private, so only the SDK builds it.
 * SDKCore.getSDKInfo fills it from the controller and the authenticator. @Keep on the class and
 * its getters keeps these names when the app's code is shrunk, so apps can read the values.
 */
package com.zennolor.lightid.sdk.embedded;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;

import java.util.Date;

/** A snapshot of the SDK's state for the app. */
@Keep
public class SDKInfo {
    private final SupportStatus supportStatus;
    private final DecodeType decodeType;
    private final StartupSequence startupSequence;
    /**
     * Whether decoding runs together with a preview; SDKCore always sets it to true.
     */
    private final boolean decodeWithPreview;
    /**
     * The camera state when the snapshot was taken; it does not follow later changes.
     */
    private final CameraStatus cameraStatus;
    /**
     * May be null, and SDKCore passes null for both timestamps.
     */
    private final Date prefetchServiceListTimestamp;
    /**
     * Same as the service-list timestamp: it may be null and is never filled by SDKCore.
     */
    private final Date prefetchConvertListTimestamp;

    SDKInfo(SupportStatus supportStatus, DecodeType decodeType, StartupSequence startupSequence,
            boolean decodeWithPreview, CameraStatus cameraStatus, Date prefetchServiceListTimestamp,
            Date prefetchConvertListTimestamp) {
        this.supportStatus = supportStatus;
        this.decodeType = decodeType;
        this.startupSequence = startupSequence;
        this.decodeWithPreview = decodeWithPreview;
        this.cameraStatus = cameraStatus;
        this.prefetchServiceListTimestamp = prefetchServiceListTimestamp;
        this.prefetchConvertListTimestamp = prefetchConvertListTimestamp;
    }

    @Keep
    public SupportStatus getSupportStatus() {
        return supportStatus;
    }

    @Keep
    public DecodeType getDecodeType() {
        return decodeType;
    }

    @Keep
    public StartupSequence getStartupSequence() {
        return startupSequence;
    }

    @Keep
    public boolean isDecodeWithPreview() {
        return decodeWithPreview;
    }

    @Keep
    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    @Keep
    public Date getPrefetchServiceListTimestamp() {
        return prefetchServiceListTimestamp;
    }

    @Keep
    public Date getPrefetchConvertListTimestamp() {
        return prefetchConvertListTimestamp;
    }
}

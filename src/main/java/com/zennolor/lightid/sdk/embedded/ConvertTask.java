/*
 * Base for a preparation task that SDKCore builds by class name and runs before decoding; execute
 * starts it and reports one ConvertResult to the callback.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

import core.SdkBase;

/**
 * A preparation SDKCore runs before light-ID decoding (the camera calibration), reporting its
 * outcome to a callback.
 */
public abstract class ConvertTask extends SdkBase {

    public enum ConvertResult {
        OK, UnknownError, RequiredCalibration, FailToGetSkew
    }

    public interface ConvertCallback {
        void onResult(ConvertResult result);
    }

    protected final Authenticator authenticator;

    protected ConvertTask(Authenticator authenticator, ControllerConfig config, SDKMode sdkMode) {
        super(authenticator, config, sdkMode);
        this.authenticator = authenticator;
    }

    /**
     * SDKCore waits for the callback through a queue with a timeout and calls cancel when the wait
     * runs out.
     */
    public abstract void execute(Context context, ConvertCallback callback);

    public abstract void cancel();
}

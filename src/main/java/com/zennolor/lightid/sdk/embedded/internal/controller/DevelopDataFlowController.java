/*
 * An abstract DecodeControllerBase subclass that adds only a protected constructor passing the
 * authenticator, config and SDK mode through, leaving all decode behaviour to the base class and
 * subclasses.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.DecodeControllerBase;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

public abstract class DevelopDataFlowController extends DecodeControllerBase {
    @Keep
    protected DevelopDataFlowController(Authenticator authenticator, ControllerConfig config, SDKMode sdkMode) {
        super(authenticator, config, sdkMode);
    }
}

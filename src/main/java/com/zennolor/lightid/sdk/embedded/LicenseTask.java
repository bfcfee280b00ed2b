/*
 * SDKCore builds a fresh instance by class name for each decode result and calls only onResponse
 * on it; onRequest and onError also take the decoded target.
 */
package com.zennolor.lightid.sdk.embedded;

import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import org.json.JSONArray;

import decode.DecodeTarget;

/**
 * Hands the result of a link request to the app's SDKEventListener: the links of a decoded ID,
 * or the error it ended in.
 */
public abstract class LicenseTask {
    /**
     * Every callback ends at this listener, which is fixed for the task's life.
     */
    protected final SDKEventListener listener;

    protected LicenseTask(SDKEventListener listener) {
        this.listener = listener;
    }

    public abstract void onResponse(ErrorInfo error, JSONArray response);

    public abstract void onRequest(ErrorInfo error, DecodeTarget decodeTarget, JSONArray request);

    public abstract void onError(ErrorInfo error, DecodeTarget decodeTarget, JSONArray request);
}

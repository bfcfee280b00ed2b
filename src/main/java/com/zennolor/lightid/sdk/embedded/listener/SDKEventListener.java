/*
 * Callbacks for the SDK's resume, carrying ErrorInfo and SDKInfo, and for an ID's lookup, carrying
 * the links as a JSONArray.
 */
package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.SDKInfo;

import org.json.JSONArray;

/** The app's listener for the SDK's resume and for the links a decoded ID converts to. */
public interface SDKEventListener {
    void onResumeSDKFinished(ErrorInfo errorInfo, SDKInfo sdkInfo);

    void onResponseFromID(ErrorInfo errorInfo, JSONArray jsonArray);
}

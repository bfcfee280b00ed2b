/*
 * Callbacks closing the app's start-preview and stop-preview requests, each with an ErrorInfo for
 * the outcome.
 */
package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;

/** The app's listener for the camera preview. */
public interface PreviewEventListener {
    void onStartPreviewFinished(ErrorInfo errorInfo);

    void onStopPreviewFinished(ErrorInfo errorInfo);
}

/*
 * Callbacks the app implements to follow a decode: progress values, status changes, and an
 * ErrorInfo closing each start, decode and stop step.
 */
package com.zennolor.lightid.sdk.embedded.listener;

import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.ErrorInfo;

/** The app's listener for a decode. */
public interface DecodeEventListener {
    void onUpdateDecodeProgress(int progress);

    void onStartDecodeFinished(ErrorInfo errorInfo);

    void onDecodeFinished(ErrorInfo errorInfo);

    void onDecodeStatusChanged(ErrorInfo errorInfo, DecodeStatus decodeStatus);

    void onStopDecodeFinished(ErrorInfo errorInfo, boolean isAutoStop);
}

/*
 * Success passes a message string; any failure arrives as an ErrorData with code and message.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.register: the card (by its IDm) is registered with the device's FCM token.
 * It is called on one of the SDK's worker threads.
 */
public interface IRegisterCallback {

    void onSuccess(String msg);

    void onError(ErrorData errorData);
}

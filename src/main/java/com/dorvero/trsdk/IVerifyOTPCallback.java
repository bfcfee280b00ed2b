/*
 * onSuccess receives a message string, and onError an ErrorData with code and message.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.verifyOTP: the one-time password was right. It is called on one of the
 * SDK's worker threads.
 */
public interface IVerifyOTPCallback {

    void onSuccess(String msg);

    void onError(ErrorData errorData);
}

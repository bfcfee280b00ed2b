/*
 * Success passes a message string; failure passes an ErrorData with the code and message.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.issuerDeleteCard: the issuer deleted the card. It is called on one of the
 * SDK's worker threads.
 */
public interface IIssuerDeleteCardCallback {

    void onSuccess(String msg);

    void onError(ErrorData errorData);
}

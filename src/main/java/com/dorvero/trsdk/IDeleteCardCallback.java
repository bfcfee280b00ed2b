/*
 * Success carries a message string; failure carries an ErrorData with its code and message.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.deleteCard: the card was deleted. It is called on one of the SDK's worker
 * threads.
 */
public interface IDeleteCardCallback {

    void onSuccess(String msg);

    void onError(ErrorData errorData);
}

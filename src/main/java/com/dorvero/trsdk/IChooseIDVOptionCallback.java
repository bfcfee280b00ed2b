/*
 * ChooseIdvOptionTask calls exactly one of these per request; msg is the answer's message or an
 * empty string.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.chooseIDVOption: the one-time password was sent by the chosen option. It is
 * called on one of the SDK's worker threads.
 */
public interface IChooseIDVOptionCallback {

    void onSuccess(String msg);

    void onError(ErrorData errorData);
}

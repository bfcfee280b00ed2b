/*
 * ChangePriorityTask calls exactly one of these per request; msg is the answer's message or an
 * empty string.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.changePriority: the card is now the first of the list. It is called on one
 * of the SDK's worker threads.
 */
public interface IChangePriorityCallback {

    void onSuccess(String msg);

    void onError(ErrorData errorData);
}

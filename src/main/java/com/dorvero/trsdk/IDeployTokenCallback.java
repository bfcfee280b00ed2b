/*
 * The cid received on success is a card id string; failures arrive as ErrorData with code and
 * message.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.deployToken with the card id of the deployed card. It is called on one of
 * the SDK's worker threads.
 */
public interface IDeployTokenCallback {

    void onSuccess(String cid);

    void onError(ErrorData errorData);
}

/*
 * The provisioning id is a string; a chooseidv request takes a provisioningId as well.
 */
package com.dorvero.trsdk;

/**
 * Answers CardManager.enrollToken with the id of the provisioning it started. It is called on one
 * of the SDK's worker threads.
 */
public interface IEnrollTokenCallback {

    void onSuccess(String provisioningId);

    void onError(ErrorData errorData);
}

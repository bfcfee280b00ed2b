/*
 * The option ids received here are strings, the same type a chooseidv request sends as optionId.
 */
package com.dorvero.trsdk;

import java.util.List;

/**
 * Answers CardManager.getIDVOptionList with the ids of the identity verification options. It is
 * called on one of the SDK's worker threads.
 */
public interface IGetIDVOptionListCallback {

    void onSuccess(List<String> optionIdList);

    void onError(ErrorData errorData);
}

/*
 * BaseActivity.checkStatus calls it with true only when the service can be used.
 */
package jp.co.welsalor.tapps.listener;

/**
 * Receives the outcome of an asynchronous check.
 */
public interface BooleanCallback {

    void onResult(Boolean isSuccess);
}

/*
 * BaseActivity implements it by passing the JSON on to sendRequest.
 */
package jp.co.welsalor.tapps.listener;

/**
 * The host activity of the web fragments: takes a JSON request with a "TAG".
 */
public interface JsonMessageListener {

    void onMessage(String json);
}

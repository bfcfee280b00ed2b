/*
 * Receives link-conversion responses as a LicenseTask and forwards them to the SDK event listener.
 * On success it first deletes the keys in removedKeys from every item; on failure it passes null.
 * The request and error callbacks are unsupported.
 */
package com.zennolor.lightid.sdk.embedded.internal.communicator;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.LicenseTask;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import decode.DecodeTarget;

/**
 * Link変換処理クラス
 */
public class LinkConvertCommunicator extends LicenseTask {

    /**
     * Names removed from each response object before the listener sees it; adding a name here
     * hides that field from every onResponseFromID consumer.
     */
    private static final String[] removedKeys = new String[]{"systemID"};

    /**
     * コンストラクタ
     *
     * @param listener
     */
    @Keep
    protected LinkConvertCommunicator(@Nullable SDKEventListener listener) {
        super(listener);
    }

    @Override
    public void onResponse(@NonNull ErrorInfo error, @Nullable JSONArray response) {
        if (error.isSucceeded()) {
            // Items are edited in place, so the listener receives the same JSONArray with the
            // listed keys already gone.
            for (int idx = 0; idx < response.length(); idx++) {
                final JSONObject item = response.optJSONObject(idx);
                for (String key : removedKeys) {
                    item.remove(key);
                }
            }
            listener.onResponseFromID(error, response);
        } else {
            listener.onResponseFromID(error, null);
        }
    }

    @Override
    public void onRequest(@NonNull ErrorInfo error, @NonNull DecodeTarget decodeTarget, @Nullable JSONArray request) {
        // Both remaining callbacks throw, so this task can only be driven through onResponse.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onError(@NonNull ErrorInfo error, @NonNull DecodeTarget decodeTarget, @Nullable JSONArray request) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Background loader that issues one GET to the web API's token_status path, sending the stored
 * TLSC preference as the tlsc query parameter. WebApiLoader caches the answer and redelivers it on
 * restart.
 */
package app.sync;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;

import storage.PreferenceStore;

/**
 * Asks the web API for the logged-in member's token status (the stored TLSC identifies the
 * member). The answer is the API's JSON: {"result", "maintenanceFlg", "maintenanceUrl", "status",
 * "token", "errorCode"}; when the API can't be reached, {"result":-1} (system error).
 */
public class TokenStatusRequest extends WebApiLoader<String> {

    public TokenStatusRequest(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        String tlsc = PreferenceStore.getPreferences(getContext()).getString("TLSC", "");
        try {
            return WebApi.get(getContext(), "token_status", Collections.singletonMap("tlsc", tlsc));
        } catch (IOException e) {
            // Any IOException from WebApi, including a non-200 status, ends up here. The result is
            // never null, so WebApiLoader caches this failure answer and does not retry it.
            return "{\"result\":-1}";
        }
    }
}

/*
 * Loads card data off the main thread: loadInBackground makes one WebApi.get call named
 * "card_list" with the token captured at construction and returns the answer text unchanged.
 */
package loaders;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;

import app.sync.WebApi;
import app.sync.WebApiLoader;

/**
 * Asks the app's web API (D902) for the member's card data with the token of the token loader.
 * The answer is the API's JSON: {"result", "maintenanceFlg", "maintenanceUrl", "status", "cid",
 * "tid", "seieiji", "meieiji", "mailaddress", "errorCode"}; when the API can't be reached,
 * {"result":-1} (system error).
 */
public class CardListLoader extends WebApiLoader<String> {

    private final String token;

    public CardListLoader(Context context, String token) {
        super(context);
        this.token = token;
    }

    @Override
    public String loadInBackground() {
        try {
            return WebApi.get(getContext(), "card_list", Collections.singletonMap("token", token));
        } catch (IOException e) {
            return "{\"result\":-1}";
        }
    }
}

package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.Collections;

import app.sync.WebApi;

/**
 * Asks the app's web API (D902) for the member's card data with the token of the token loader.
 * The answer is the API's JSON: {"result", "maintenanceFlg", "maintenanceUrl", "status", "cid",
 * "tid", "seieiji", "meieiji", "mailaddress", "errorCode"}; when the API can't be reached,
 * {"result":-1} (system error).
 */
public class CardListLoader extends AsyncTaskLoader<String> {

    private final String token;
    private String result;

    public CardListLoader(Context context, String token) {
        super(context);
        this.token = token;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public String loadInBackground() {
        try {
            return WebApi.get(getContext(), "card_list", Collections.singletonMap("token", token));
        } catch (IOException e) {
            return "{\"result\":-1}";
        }
    }

    @Override
    public void deliverResult(String data) {
        result = data;
        super.deliverResult(data);
    }
}

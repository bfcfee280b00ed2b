/*
 * Builds an API error text in two layers: server_res_api_err is formatted with "apiId:status", and
 * that text becomes the argument of NE0004, so apiId "X1" with status "5" puts "X1:5" inside it.
 */
package utils;

import android.content.Context;

import jp.co.welsalor.tapps.R;

/**
 * The message for a status of the app's web API that the screen does not go on with: an API
 * error naming the API and its status, as the token answers' server errors are shown.
 */
public final class ResultMessages {

    private ResultMessages() {
    }

    public static String getMessage(Context context, String apiId, String status) {
        return context.getString(R.string.NE0004,
                context.getString(R.string.server_res_api_err, apiId + ":" + status));
    }
}

/*
 * Background loader that fetches the web API's update_info path for the stored TLSC and parses the
 * body into a JSONObject.
 */
package app.sync;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

import storage.PreferenceStore;

/**
 * Asks the web API for the update info after a login: {"update_date": "yyyy-MM-dd HH:mm", "info":
 * [welcome measures]}. Null when the API can't be reached or has none.
 */
public class UpdateInfoRequest extends WebApiLoader<JSONObject> {

    public UpdateInfoRequest(Context context) {
        super(context);
    }

    @Override
    public JSONObject loadInBackground() {
        String tlsc = PreferenceStore.getPreferences(getContext()).getString("TLSC", "");
        try {
            return new JSONObject(WebApi.get(getContext(), "update_info", Collections.singletonMap("tlsc", tlsc)));
        } catch (IOException | JSONException e) {
            // Both network and parse failures give null. WebApiLoader only caches non-null
            // results, so the next start of the loader fetches again.
            return null;
        }
    }
}

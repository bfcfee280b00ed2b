/*
 * Builds a dialog listing the links of one ConvertResult. The chosen link goes to
 * SelectionCallback together with the result's decode target and the caller's extra parameters.
 * The items and the click handler read the same JSONArray, so the clicked position is the position
 * of the chosen link.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import model.DecodeTarget;

/**
 * The choice between the links of one service: one item per link (its title, else its address);
 * the chosen link goes to the callback, a cancel as nulls.
 */
public class ServiceSyncTask extends AlertDialog.Builder {

    public interface SelectionCallback {
        void onSelect(DecodeTarget target, Map<String, Object> additionalParams, JSONObject selected);
    }

    public ServiceSyncTask(Activity activity, final ConvertResult result, final Map<String, Object> additionalParams,
                           final SelectionCallback callback) {
        super(activity);
        final JSONArray links = result.getLinks();
        CharSequence[] items = new CharSequence[links.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject link = links.optJSONObject(i);
            // A link with a title shows its title and one with only redirectURI shows that
            // address; one with neither shows an empty string, since the inner optString defaults
            // to empty.
            items[i] = link.optString("title", link.optString("redirectURI"));
        }
        setItems(items, (dialog, which) ->
                callback.onSelect(result.getDecodeTarget(), additionalParams, links.optJSONObject(which)));
        // On cancel, both the target and the selected link are null, while the extra parameters
        // still pass through.
        setOnCancelListener(dialog -> callback.onSelect(null, additionalParams, null));
    }
}

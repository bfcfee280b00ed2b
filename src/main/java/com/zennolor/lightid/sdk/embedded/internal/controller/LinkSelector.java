/*
 * Builds a dialog that lists conversion results by their decode target's ID and reports the pick
 * through LinkSelectListener, with the caller's extra parameters passed on as given. Item
 * positions map straight to positions in results, so the list must keep its order while the dialog
 * is shown.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;

import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.util.List;
import java.util.Map;

/**
 * The choice between the services a decoded ID converts for: one item per service; the chosen
 * one goes to the listener, a cancel as null.
 */
public class LinkSelector extends AlertDialog.Builder {

    public interface LinkSelectListener {
        void onConvertResult(ConvertResult result, Map<String, Object> additionalParams);
    }

    public LinkSelector(Activity activity, final List<ConvertResult> results, final Map<String, Object> additionalParams,
                        final LinkSelectListener listener) {
        super(activity);
        CharSequence[] items = new CharSequence[results.size()];
        for (int i = 0; i < items.length; i++) {
            // Items are labelled by ID only, so two results with the same ID look identical in the
            // list.
            items[i] = results.get(i).getDecodeTarget().getId();
        }
        setItems(items, (dialog, which) -> listener.onConvertResult(results.get(which), additionalParams));
        // A cancelled dialog still reaches the listener, with a null result, so the caller hears
        // back either way.
        setOnCancelListener(dialog -> listener.onConvertResult(null, additionalParams));
    }
}

/*
 * Pairs the decode target a lookup was made for with the JSON link entries found for it.
 * LinkSelector labels results by the target's ID, and ServiceSyncTask lists the links; the array
 * is handed out as held, not copied.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.converter;

import org.json.JSONArray;

import model.DecodeTarget;

/** The links one service gives for a decoded ID. */
public class ConvertResult {
    private final DecodeTarget decodeTarget;
    private final JSONArray links;

    public ConvertResult(DecodeTarget decodeTarget, JSONArray links) {
        this.decodeTarget = decodeTarget;
        this.links = links;
    }

    public DecodeTarget getDecodeTarget() {
        return decodeTarget;
    }

    public JSONArray getLinks() {
        return links;
    }
}

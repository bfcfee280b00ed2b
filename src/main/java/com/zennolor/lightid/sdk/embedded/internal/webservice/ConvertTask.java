/*
 * Refreshes the stored links of one system id. It asks the convertURI endpoint for the server's
 * links, then swaps them into the link table in one transaction. The request finishes before the
 * database is opened, so no transaction stays open while the network is awaited. Any failure is
 * only logged, and run returns nothing, so the caller cannot tell a refresh from a failed one.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;

import org.json.JSONObject;

import java.util.Date;

import database.SdkDatabaseHelper;
import database.ServiceQuery;
import logging.Logger;

/**
 * Keeps the links of one system id in the SDK database: fetches them from the server and
 * replaces the ones held, so the next conversion of that ID needs no request for a day.
 */
class ConvertTask implements Runnable {
    private static final String TAG = "ConvertTask";
    private final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;
    private final String serverUrl;
    private final String systemID;

    ConvertTask(Authenticator authenticator, SdkDatabaseHelper dbHelper, String serverUrl, String systemID) {
        this.authenticator = authenticator;
        this.dbHelper = dbHelper;
        this.serverUrl = serverUrl;
        this.systemID = systemID;
    }

    @Override
    public void run() {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.appendPath("api/v1/sdk/convertURI");
            builder.appendQueryParameter("systemID", systemID);
            JSONObject converters = HttpHelper.requestJson(builder.build(), serverUrl, authenticator);
            // getWritableDatabase begins a transaction. Replace's delete and inserts take effect
            // only if commitTransaction marks it before the finally ends it; otherwise the old
            // links stay.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                new ServiceQuery(db).replace(systemID, converters, new Date());
                dbHelper.commitTransaction(db);
            } finally {
                dbHelper.endTransaction(db);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
}

/*
 * Downloads service parameters and stores them for decoding. call asks the service endpoint for
 * one serviceID, or for all services when there is none. It then saves each returned service
 * through DecodeTargetQuery inside one transaction. Nothing is caught here: a ServiceException or
 * a database error reaches the caller, and a failure while saving rolls back the whole batch.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Callable;

import database.DecodeTargetQuery;
import database.SdkDatabaseHelper;

/**
 * Fetches the parameters of one service (or of all, without a service id) from the server and
 * keeps them in the SDK database, where DecodeTargetQuery finds them.
 */
class ServiceSyncTask implements Callable<Void> {
    private final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;
    private final String serverUrl;
    private final String serviceID;

    ServiceSyncTask(Authenticator authenticator, SdkDatabaseHelper dbHelper, String serverUrl) {
        this(authenticator, dbHelper, serverUrl, null);
    }

    ServiceSyncTask(Authenticator authenticator, SdkDatabaseHelper dbHelper, String serverUrl, String serviceID) {
        this.authenticator = authenticator;
        this.dbHelper = dbHelper;
        this.serverUrl = serverUrl;
        this.serviceID = serviceID;
    }

    @Override
    public Void call() throws ServiceException {
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath("api/v1/sdk/service");
        if (serviceID != null) {
            builder.appendQueryParameter("serviceID", serviceID);
        }
        JSONObject response = HttpHelper.requestJson(builder.build(), serverUrl, authenticator);
        // The server may answer with a "services" array or with a single service object; a single
        // object is wrapped so both take the same loop.
        JSONArray services = response.optJSONArray("services");
        if (services == null) {
            services = new JSONArray().put(response);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // authenticator is dereferenced here, so this task needs one even though HttpHelper
            // accepts null.
            DecodeTargetQuery query = new DecodeTargetQuery(db, authenticator.getKeyA());
            for (int i = 0; i < services.length(); i++) {
                // optJSONObject gives null for an entry that is not an object; save skips null
                // entries and entries without a serviceID.
                query.save(services.optJSONObject(i));
            }
            dbHelper.commitTransaction(db);
        } finally {
            dbHelper.endTransaction(db);
        }
        return null;
    }
}

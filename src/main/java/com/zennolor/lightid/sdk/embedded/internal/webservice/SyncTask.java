/*
 * Runs a ServiceSyncTask with no service id, so every service the server returns is fetched and
 * saved. Any exception, from the network or the database, is logged and dropped, so run ends
 * normally on every failure except an Error.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import com.zennolor.lightid.sdk.embedded.Authenticator;

import database.SdkDatabaseHelper;
import logging.Logger;

/** Brings the parameters of all services held in the SDK database up to date with the server. */
class SyncTask implements Runnable {
    private static final String TAG = "SyncTask";
    private final Authenticator authenticator;
    private final SdkDatabaseHelper dbHelper;
    private final String serverUrl;

    SyncTask(Authenticator authenticator, SdkDatabaseHelper dbHelper, String serverUrl) {
        this.authenticator = authenticator;
        this.dbHelper = dbHelper;
        this.serverUrl = serverUrl;
    }

    @Override
    public void run() {
        try {
            new ServiceSyncTask(authenticator, dbHelper, serverUrl).call();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
}

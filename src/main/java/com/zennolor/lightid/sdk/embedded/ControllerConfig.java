/*
 * Holds the values every SDK part is built from and resolves each server address at call time: a
 * non-empty system property wins, then the named string resource of the app's package, then an
 * empty string.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;

/**
 * What the SDK's controllers, authenticators and web services are built with: the application
 * context, the app's id and licence, and the servers' addresses. The addresses are settings:
 * the resources {@code lightid_server_url} and {@code lightid_update_info_url}, which the system
 * properties {@code lightid.server.url} and {@code lightid.update.info.url} override.
 */
public class ControllerConfig {
    private final Context context;
    private final String appId;
    private final String appKey;

    public ControllerConfig(Context context, String appId, String appKey) {
        // Keeps the application context when there is one, so a config built from an Activity does
        // not keep that Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        this.appKey = appKey;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServerUrl() {
        return setting("lightid.server.url", "lightid_server_url");
    }

    public String getUpdateInfoUrl() {
        return setting("lightid.update.info.url", "lightid_update_info_url");
    }

    private String setting(String property, String resourceName) {
        String value = System.getProperty(property);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        // getIdentifier returns 0 when the package has no string resource of that name, and the
        // setting is then empty instead of throwing.
        int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}

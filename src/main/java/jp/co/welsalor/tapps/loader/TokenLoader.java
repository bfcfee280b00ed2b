/*
 * Only passes the context to TokenStatusRequest. BaseActivity.checkStatus creates it as the status
 * loader and reads its String answer as JSON with result and maintenance fields.
 */
package jp.co.welsalor.tapps.loader;

import android.content.Context;

import app.sync.TokenStatusRequest;

/**
 * The older screens' name for the token status request to the app's web API.
 */
public class TokenLoader extends TokenStatusRequest {

    public TokenLoader(Context context) {
        super(context);
    }
}

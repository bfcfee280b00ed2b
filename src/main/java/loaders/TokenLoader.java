/*
 * Adds nothing to TokenStatusRequest except a public constructor taking the Context.
 */
package loaders;

import android.content.Context;

import app.sync.TokenStatusRequest;

/**
 * The member's token status from the app's web API: the same loader as
 * app.sync.TokenStatusRequest.
 */
public class TokenLoader extends TokenStatusRequest {

    public TokenLoader(Context context) {
        super(context);
    }
}

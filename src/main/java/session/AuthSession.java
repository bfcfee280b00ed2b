/*
 * Parses a licence JSON once, at construction, into immutable fields and two keys, and implements
 * session.DecodeTarget through its service id and payload.
 */
package session;

import org.json.JSONException;
import org.json.JSONObject;

import util.CryptoUtil;

/**
 * One licence session: the SDK licence (JSON) read into its service id, activation payload, token
 * and application identifier, with the keys built from the licence and the SDK's initial vector.
 */
public class AuthSession implements DecodeTarget {
    private final String sessionId;
    private final String dataPayload;
    private final String sessionToken;
    private final String appIdentifier;
    private final CryptoUtil.CryptoKey keyA;
    private final CryptoUtil.CryptoKey keyB;

    /**
     * Licence text that is not a JSON object makes the constructor throw JSONException.
     */
    public AuthSession(String license, String iv) throws JSONException {
        JSONObject json = new JSONObject(license);
        // optString yields "" for a missing field, so the string getters never return null.
        sessionId = json.optString("coreServiceID");
        dataPayload = json.optString("licenseKey");
        sessionToken = json.optString("sessionToken");
        appIdentifier = json.optString("appIdentifier");
        // The key text has a null default, so a missing keyA or keyB gives a CryptoKey that
        // isComplete rejects, and CryptoUtil then returns null or no bytes for it.
        keyA = new CryptoUtil.CryptoKey(iv, json.optString("keyA", null));
        keyB = new CryptoUtil.CryptoKey(iv, json.optString("keyB", null));
    }

    @Override
    public String getDataPayload() {
        return dataPayload;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public CryptoUtil.CryptoKey getKeyA() {
        return keyA;
    }

    public CryptoUtil.CryptoKey getKeyB() {
        return keyB;
    }
}

/*
 * Defines the base class for LightID authenticators, and a factory that builds the concrete one
 * for the SDK mode. The native library loaded in the static block supplies the IV strings that
 * feed session creation and fixed-IV decryption. The create factory looks up the "normal" entry in
 * the product or develop table of class names and calls that class's (ControllerConfig, SDKMode)
 * constructor by reflection. Subclasses implement processIntent and getResultInfo and update
 * state, sessionKey, frameIDs and startupSequence. initSession stores an AuthSession, and the
 * session getters return null until it has run.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;
import android.content.Intent;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

import logging.Logger;
import core.SdkBase;
import session.AuthSession;
import session.DecodeResult;
import session.DecodeTarget;
import crypto.CryptoUtil;

public abstract class Authenticator extends SdkBase
{
    private static final String TAG = "Authenticator";

    /**
     * Loading the library here, at class initialization, makes it available before the native
     * getEncryptIVA or getEncryptIVF is first called; if it cannot be found, initialization fails
     * with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("LightIDSDKResource");
    }

    // Authenticator implementation class names, keyed by application type
    private static final Map<String, String> productAuthenticators = new HashMap<>();

    /**
     * Holds the same application-type keys as productAuthenticators, but every entry names the
     * develop class.
     */
    private static final Map<String, String> developAuthenticators = new HashMap<>();

    static
    {
        productAuthenticators.put("normal", "com.zennolor.lightid.sdk.embedded.internal.controller.ProductLIDPFAuthenticator");
        developAuthenticators.put("normal", "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator");

        productAuthenticators.put("linkray", "com.zennolor.lightid.sdk.embedded.internal.controller.ProductLIDPFAuthenticator");
        developAuthenticators.put("linkray", "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator");

        // For "rawIDScan" the product table names a different class than for "normal" and
        // "linkray".
        productAuthenticators.put("rawIDScan", "com.zennolor.lightid.sdk.embedded.internal.controller.NoCheckAuthenticator");
        developAuthenticators.put("rawIDScan", "com.zennolor.lightid.sdk.embedded.internal.controller.DevelopAuthenticator");
    }

    protected Authenticator(ControllerConfig controllerConfig, SDKMode sdkMode)
    {
        super(null, controllerConfig, sdkMode);
    }

    // Instantiates the registered authenticator for the SDK mode via reflection
    static Authenticator create(ControllerConfig config, SDKMode sdkMode)
    {
        Map<String, String> authenticators;

        // SDKMode.Develop.equals(sdkMode) is false for null, so a null or any non-Develop mode
        // selects the product table.
        if (!SDKMode.Develop.equals(sdkMode)) {
            authenticators = productAuthenticators;

            // Both branches throw UnsupportedOperationException when the chosen table has no
            // "normal" entry, which is the only key create reads.
            if (!authenticators.containsKey("normal"))
                throw new UnsupportedOperationException();
        } else {
            authenticators = developAuthenticators;

            if (!authenticators.containsKey("normal")) {
                throw new UnsupportedOperationException();
            }
        }

        String klassName = authenticators.get("normal");

        try {
            // The named class must extend Authenticator, or asSubclass throws ClassCastException,
            // and it must declare a (ControllerConfig, SDKMode) constructor; both failures reach
            // the catch below.
            Constructor<? extends Authenticator> constructor = Class.forName(klassName)
                .asSubclass(Authenticator.class)
                .getDeclaredConstructor(ControllerConfig.class, SDKMode.class);

            // Makes a non-public constructor, such as the protected one in this class, callable
            // from here.
            constructor.setAccessible(true);

            return constructor.newInstance(config, sdkMode);
        } catch (Exception e) {
            // Every reflection failure is logged, then replaced by a RuntimeException that does
            // not carry the original exception as its cause.
            Logger.error(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
    }

    public static enum AuthResult {
        OK,
        InvalidSDKLicense, NoAgreement, ActivateError, UnsupportedDeviceError,
        InvalidCooperationServiceID, InvalidCooperationSDKLicense, ExpiredCooperationService, InvalidApplicationType,
        ConnectionError, NetworkError, ServerUnavailable, ExpiredError, ServerError,
        ConnectionErrorSdkUpdateInfo, NetworkErrorSdkUpdateInfo, ServerUnavailableSdkUpdateInfo, ServerErrorSdkUpdateInfo,
        UnknownError;

        /**
         * The checks run in a fixed order and the first true flag wins, so an exception that is
         * both a connection error and a network error maps to ConnectionError.
         */
        public static AuthResult fromError(BaseWebService.ServiceException exception) {
            if (exception.isConnectionError()) return ConnectionError;
            if (exception.isNetworkError()) return NetworkError;
            if (exception.isServerUnavailable()) return ServerUnavailable;
            if (exception.isExpiredError()) return ExpiredError;
            if (exception.isServerError()) return ServerError;

            return UnknownError;
        }

        public static AuthResult fromSdkUpdateError(BaseWebService.ServiceException exception) {
            if (exception.isConnectionError()) return ConnectionErrorSdkUpdateInfo;
            if (exception.isNetworkError()) return NetworkErrorSdkUpdateInfo;
            if (exception.isServerUnavailable()) return ServerUnavailableSdkUpdateInfo;
            // No SdkUpdateInfo constant exists for expiry, so both the expired check and the
            // server-error check map to ServerErrorSdkUpdateInfo.
            if (exception.isExpiredError()) return ServerErrorSdkUpdateInfo;
            if (exception.isServerError()) return ServerErrorSdkUpdateInfo;

            return UnknownError;
        }
    }

    public static enum State {
        None, Active, Inactive
    }

    /**
     * Starts as None; reset sets None again and deactivate sets Inactive, while nothing in this
     * class sets Active.
     */
    protected Authenticator.State state = State.None;
    public abstract AuthResult processIntent(Context context, String str, Intent intent) throws JSONException;

    /**
     * Starts as an empty string, but reset sets it to null, so getSessionKey can return either
     * value.
     */
    protected String sessionKey = "";

    public State getState() {
        return state;
    }

    public Set<Integer> getFrameIDs() {
        // Returns a read-only view, not a copy, so later changes to frameIDs show through it.
        return Collections.unmodifiableSet(this.frameIDs);
    }

    protected StartupSequence startupSequence = StartupSequence.Standalone;

    protected Set<Integer> frameIDs = new HashSet<>();

    public String getSessionKey() {
        return sessionKey;
    }

    public StartupSequence getStartupSequence() {
        return startupSequence;
    }

    private AuthSession session;

    protected AuthSession getSession() {
        return session;

    }

    /**
     * AuthSession parses the data using the IV from the native getEncryptIVA; if its constructor
     * throws JSONException, the previous session is kept.
     */
    protected AuthSession initSession(String data) throws JSONException {
        session = new AuthSession(data, getEncryptIVA());

        return session;
    }

    protected String getDataPayload() {
        // Reads the field once, so the null check and the call act on the same object.
        DecodeTarget session = this.session;
        return session != null ? session.getDataPayload() : null;
    }

    @Override
    public void reset() {
        // Clears only the state and sessionKey; session, frameIDs and startupSequence are kept, so
        // the session getters still return the earlier values.
        state = State.None;
        sessionKey = null;
    }

    static String decryptWithFixedIV(String ivfB64, String payloadB64) {
        // Builds the key from the native fixed IV plus the caller's Base64 value, then decrypts
        // the Base64 payload with it.
        String ivfBin = getEncryptIVF();
        CryptoUtil.CryptoKey cryptKey = new CryptoUtil.CryptoKey(ivfBin, ivfB64);

        String result = CryptoUtil.decrypt(cryptKey, payloadB64);
        return result;
    }

    public void deactivate() {
        state = State.Inactive;
    }

    public String getSessionId() {
        DecodeTarget session = this.session;
        return session != null ? session.getSessionId() : null;
    }

    // IVs provided by the native LightIDSDKResource library
    private static native String getEncryptIVA();

    private static native String getEncryptIVF();

    public abstract DecodeResult getResultInfo();

    /**
     * Like the other session getters, returns null until initSession has stored a session.
     */
    public CryptoUtil.CryptoKey getKeyA() {
        AuthSession session = this.session;
        return session != null ? session.getKeyA() : null;
    }

    public CryptoUtil.CryptoKey getKeyB() {
        AuthSession session = this.session;
        return session != null ? session.getKeyB() : null;
    }

    public String getSessionToken() {
        AuthSession session = this.session;
        return session != null ? session.getSessionToken() : null;
    }
}

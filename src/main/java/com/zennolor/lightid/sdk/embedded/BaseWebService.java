/*
 * Abstract base for the SDK's server client. getInstance loads one fixed implementation class by
 * reflection and calls its (Authenticator, ControllerConfig, String) constructor with the
 * authenticator's config and session id. The base keeps the authenticator, the server URL read
 * from the config, and that id for subclasses. ServiceException sorts failures by kind and HTTP
 * status, so callers can tell failures that may pass from those that never will.
 */
package com.zennolor.lightid.sdk.embedded;

import android.content.Context;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;

import core.SdkBase;
import database.SdkDatabaseHelper;
import logging.Logger;

/**
 * The SDK's link to its servers: activation, agreement info, camera parameters and the link data
 * of the services. {@link #getInstance} builds the implementation by its class name, as
 * {@link Authenticator#create} builds the authenticators.
 */
public abstract class BaseWebService extends SdkBase {
    private static final String TAG = "BaseWebService";
    private static final String IMPLEMENTATION =
            "com.zennolor.lightid.sdk.embedded.internal.webservice.LIDPFWebService";

    /** A failed request: how it failed, and the HTTP status where the server answered. */
    public static class ServiceException extends RuntimeException {
        /**
         * Only the HTTP kind gives status a meaning; for CONNECTION and NETWORK the status is
         * whatever the thrower passed.
         */
        public static final int CONNECTION = 1;
        public static final int NETWORK = 2;
        public static final int HTTP = 3;

        private final int kind;
        private final int status;

        public ServiceException(int kind, int status, String message, Throwable cause) {
            super(message, cause);
            this.kind = kind;
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public boolean isConnectionError() {
            return kind == CONNECTION;
        }

        public boolean isNetworkError() {
            return kind == NETWORK;
        }

        public boolean isServerUnavailable() {
            return kind == HTTP && status == 503;
        }

        public boolean isExpiredError() {
            return kind == HTTP && status == 410;
        }

        /**
         * Any status of 500 or more counts except 503, so 500 and 502 are server errors while 503
         * answers only isServerUnavailable.
         */
        public boolean isServerError() {
            return kind == HTTP && status >= 500 && status != 503;
        }

        /** The server refused the activation (or the licence it was asked with). */
        public boolean isActivateError() {
            return kind == HTTP && (status == 401 || status == 403);
        }

        /** A failure no later request can mend: the licence is refused or expired. */
        public boolean isFatal() {
            // Only 401, 403 and 410 with the HTTP kind make this true; connection and network
            // failures are never fatal.
            return isActivateError() || isExpiredError();
        }
    }

    protected final Authenticator authenticator;
    protected final String serverUrl;
    protected final String systemID;

    protected BaseWebService(Authenticator authenticator, ControllerConfig controllerConfig, String systemID) {
        super(authenticator, controllerConfig, null);
        this.authenticator = authenticator;
        // Read once through the inherited controllerConfig field after the superclass constructor
        // has run, so a later change to the config's server URL does not reach this instance.
        this.serverUrl = this.controllerConfig.getServerUrl();
        this.systemID = systemID;
    }

    public static BaseWebService getInstance(Context context, Authenticator authenticator, SdkDatabaseHelper dbHelper) {
        try {
            // The class must extend BaseWebService, or asSubclass throws ClassCastException. It
            // must also declare a constructor taking exactly (Authenticator, ControllerConfig,
            // String), which here receives the session id as its String.
            Constructor<? extends BaseWebService> constructor = Class.forName(IMPLEMENTATION)
                    .asSubclass(BaseWebService.class)
                    .getDeclaredConstructor(Authenticator.class, ControllerConfig.class, String.class);
            // This lets the constructor be non-public; in this class it is protected.
            constructor.setAccessible(true);
            return constructor.newInstance(authenticator, authenticator.getControllerConfig(), authenticator.getSessionId());
        } catch (Exception e) {
            Logger.error(TAG, e);
            // Every failure (missing class, wrong type, missing constructor, or a constructor that
            // throws) is logged and then surfaces as the same RuntimeException, so callers cannot
            // tell the cases apart by type.
            throw new RuntimeException("Unsupported!!");
        }
    }

    /** The agreement and update info lives at its own address (setting lightid_update_info_url). */
    protected String getUpdateInfoUrl() {
        // Unlike serverUrl, this address is read from the config on every call.
        return controllerConfig.getUpdateInfoUrl();
    }

    /** Ends this service's use for the session: nothing is kept open between requests. */
    public void close() {
    }

    /**
     * JSONException is declared alongside ServiceException, so reading the converter data can fail
     * after a successful request.
     */
    public abstract List<ConvertResult> fetchConverters(String systemID, Date currentDate, String cooperationServiceID)
            throws ServiceException, JSONException;

    public abstract JSONObject requestActivation(String licenseKey) throws ServiceException;

    public abstract JSONObject requestCameraParameters(String model, String osVersion) throws ServiceException;

    public abstract void startDownloadTask();

    /**
     * Unlike the request methods, this reports through the listener rather than a return value or
     * a thrown ServiceException.
     */
    public abstract void requestLicenseInfo(String licenseKey, CameraController.ARListener listener);

    public abstract void saveServices(String serviceID, String appId, String clientId, DecodeType decodeType,
                                      String subId, JSONArray links);

    public abstract JSONObject fetchUpdateInfo() throws ServiceException;

    public abstract void startSync();
}

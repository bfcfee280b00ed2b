/*
 * Abstract decode controller that SDKCore builds by class name with the authenticator, config and
 * mode, and then drives through the public methods. Each start method returns a CameraError at
 * once and reports later through an OperationCallback. Decoding also takes a DecodeListener for
 * status and progress and a ConvertResultListener for the links of a decoded ID. Link-conversion
 * service failures are folded into ConvertResultCode, which SDKCore maps to its own error codes.
 */
package com.zennolor.lightid.sdk.embedded;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.CameraError;

import org.json.JSONArray;

import core.SdkBase;
import model.DecodeTarget;

/**
 * The decode controller SDKCore drives: camera preview, decoding of IDs, AR, and the conversion
 * of a decoded ID to links, each reported through the callbacks below.
 */
public abstract class DecodeControllerBase extends SdkBase {

    public interface OperationCallback {
        void onStarted(CameraError error);

        void onStopped(CameraError error, boolean isAutoStop);
    }

    public interface ARCallback {
    }

    public interface DecodeListener {
        void onDecodeStatusChanged(DecodeStatus status);

        void onDecodeProgressChanged(int progress);

        void onChangePacketDetected(boolean detected);
    }

    public interface ConvertResultListener {
        void onResult(ConvertResultCode code, DecodeTarget target, JSONArray links);
    }

    public enum ConvertResultCode {
        OK, UnknownError, NoConvertResult, ConnectionError, NetworkError, ServerError;

        /**
         * The checks run in this order, so an exception that reports both a connection and a
         * network error maps to ConnectionError. Server-unavailable and server errors share
         * ServerError, and anything else is UnknownError.
         */
        public static ConvertResultCode fromException(BaseWebService.ServiceException e) {
            if (e.isConnectionError()) return ConnectionError;
            if (e.isNetworkError()) return NetworkError;
            if (e.isServerUnavailable() || e.isServerError()) return ServerError;
            return UnknownError;
        }
    }

    /**
     * The same authenticator that was handed to the superclass, kept here for subclasses to
     * consult.
     */
    protected final Authenticator authenticator;

    protected DecodeControllerBase(Authenticator authenticator, ControllerConfig config, SDKMode sdkMode) {
        super(authenticator, config, sdkMode);
        this.authenticator = authenticator;
    }

    public abstract void stopAll();

    /**
     * The authenticator is passed again here; SDKCore passes its current instance, which is the
     * one the controller was built with.
     */
    public abstract CameraError startAR(Context context, Authenticator authenticator, String routerId,
                                        OperationCallback operationCallback, ARCallback arCallback);

    public abstract CameraError initAR(GLSurfaceView view, Context context);

    public abstract CameraError startPreview(TextureView textureView, DecodeType decodeType,
                                             OperationCallback operationCallback);

    public abstract CameraError startDecode(ScanMode scanMode, RectF area, DecodeConfiguration configuration,
                                            OperationCallback operationCallback, DecodeListener decodeListener,
                                            Object obj, ConvertResultListener resultListener);

    public abstract void startLinkConvert(Activity activity, JSONArray settings, ConvertResultListener listener);

    public abstract boolean isDecodeSupported(Context context, DecodeType decodeType);

    public abstract CameraStatus getCameraStatus();

    /**
     * True when the device cannot decode; SDKCore then ends resuming with the unsupported-device
     * code.
     */
    public abstract boolean checkInvalidDevice();

    public abstract CameraError stopPreview();

    public abstract CameraError stopAR();

    public abstract CameraError stopDecode();
}

/*
 * Holds the authenticator, the decode controller and the app's listener, and turns every outcome
 * into an ErrorInfo. resumeSDKAsync has to succeed first. On one worker thread it checks the
 * camera permission, processes the licence intent, calibrates the camera for light IDs and builds
 * the controller, then reports one code to onResumeSDKFinished. The start and stop calls run on
 * the caller's thread and write an immediate code into the caller's ErrorInfo. Later camera events
 * are forwarded to the app's listeners, and settings are written to and read from the SDK
 * database.
 */
package com.zennolor.lightid.sdk.embedded;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.constant.SupportStatus;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.CameraError;
import com.zennolor.lightid.sdk.embedded.listener.AREventListener;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import org.json.JSONArray;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import database.SdkDatabaseHelper;
import db.ConfigRepository;
import logging.Logger;
import model.DecodeTarget;

/**
 * The SDK's core under SDKManager. Resuming runs the licence check (the authenticator) off the UI
 * thread; preview, decoding and AR are refused unless the authenticator is Active afterwards.
 * Results and failures reach the app's listeners as ErrorInfo codes "LID-xxxxxxxx".
 */
public class SDKCore {
    private static final String TAG = "SDKCore";
    /**
     * This class is loaded by name through reflection, so SDKCore links only to the abstract base.
     * If it is missing, resuming ends with the unknown-error code, because the worker catches
     * every Throwable.
     */
    private static final String CONTROLLER =
            "com.zennolor.lightid.sdk.embedded.internal.controller.IDConvertDataFlowController";
    /**
     * Loaded by name in the same way; a new calibrator is built for each calibration.
     */
    private static final String CALIBRATOR =
            "com.zennolor.lightid.sdk.embedded.internal.controller.FixedCalibrator";
    /**
     * Upper bound on waiting for the calibrator's callback. After it the calibrator is cancelled
     * and the result counts as FailToGetSkew.
     */
    private static final long CALIBRATION_TIMEOUT_SECONDS = 30;
    /**
     * Built anew for each decode result. When it cannot be built, the listener gets
     * onResponseFromID with the unknown-error code instead.
     */
    private static final String COMMUNICATOR =
            "com.zennolor.lightid.sdk.embedded.internal.communicator.LinkConvertCommunicator";

    /**
     * Success code. error() gives it an empty message, while every other code carries itself as
     * its message.
     */
    static final String OK = ErrorInfo.SUCCESS_ERROR_CODE;
    /**
     * Codes the app sees; the codeOf mappings below fold many internal results into each of them.
     */
    static final String INVALID_LICENSE = "LID-30017101";
    static final String NO_AGREEMENT = "LID-30017102";
    static final String ACTIVATE_ERROR = "LID-30017103";
    static final String INVALID_COOPERATION = "LID-30017104";
    static final String INVALID_APPLICATION_TYPE = "LID-30017105";
    static final String NOT_AUTHENTICATED = "LID-30017301";
    static final String PERMISSION_AT_PREVIEW = "LID-30017302";
    static final String CONNECTION_ERROR = "LID-30027103";
    static final String NETWORK_ERROR = "LID-30027104";
    static final String SERVER_UNAVAILABLE = "LID-30027113";
    static final String SERVER_ERROR = "LID-30027114";
    static final String UPDATE_INFO_CONNECTION_ERROR = "LID-30027309";
    static final String UPDATE_INFO_SERVER_ERROR = "LID-30027310";
    static final String OPERATING_OTHER_REQUEST = "LID-30067003";
    static final String CAMERA_UNAVAILABLE = "LID-30067004";
    static final String CAMERA_PERMISSION = "LID-30067005";
    static final String CAMERA_SESSION_ERROR = "LID-30067006";
    static final String UNSUPPORTED_DEVICE = "LID-30067112";
    static final String ALREADY_IN_STATE = "LID-30067201";
    static final String NO_CONVERT_RESULT = "LID-30087001";
    static final String UNKNOWN_ERROR = "LID-30099999";

    private final Context context;
    private final ControllerConfig config;
    /**
     * A single worker thread, so resume, calibration and stopAll run one at a time in the order
     * they were submitted. destroySDK shuts it down, and it rejects new tasks after that.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts target-view updates so that they always run on the main thread, whatever thread
     * reports the decode status.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created by the first resume that has camera permission, then reused by every later resume.
     */
    private Authenticator authenticator;
    /**
     * Built once a resume gets through the licence and calibration steps. While it is null,
     * refusal() reports the unknown-error code.
     */
    private DecodeControllerBase controller;
    /**
     * The listener from the latest resumeSDKAsync; link results of decodes go to it.
     */
    private SDKEventListener sdkEventListener;
    /**
     * Set only by the startPreviewAsync overload that takes a DefaultTargetView; decode status is
     * mirrored to it.
     */
    private DefaultTargetView targetView;

    public SDKCore(Context context, String appId, String appKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // ControllerConfig receives the caller's context and keeps that context's application
        // context itself.
        this.config = new ControllerConfig(context, appId, appKey);
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(this.context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // endTransaction runs in finally, so the transaction is ended even when saving throws;
        // commitTransaction is reached only when saving returned normally.
        try {
            new ConfigRepository(db).saveAppId(appId);
            dbHelper.commitTransaction(db);
        } finally {
            dbHelper.endTransaction(db);
        }
    }

    private static ErrorInfo error(String code) {
        // Example: error(OK) has an empty message, and error(NOT_AUTHENTICATED) has that code
        // string as both code and message.
        return new ErrorInfo(code, OK.equals(code) ? "" : code);
    }

    /**
     * Several licence results share one code. The three cooperation failures all become
     * INVALID_COOPERATION, ExpiredError reads as a server error, and the four update-info failures
     * split into a connection code and a server code.
     */
    static String codeOf(Authenticator.AuthResult result) {
        switch (result) {
            case OK: return OK;
            case InvalidSDKLicense: return INVALID_LICENSE;
            case NoAgreement: return NO_AGREEMENT;
            case ActivateError: return ACTIVATE_ERROR;
            case UnsupportedDeviceError: return UNSUPPORTED_DEVICE;
            case InvalidCooperationServiceID:
            case InvalidCooperationSDKLicense:
            case ExpiredCooperationService: return INVALID_COOPERATION;
            case InvalidApplicationType: return INVALID_APPLICATION_TYPE;
            case ConnectionError: return CONNECTION_ERROR;
            case NetworkError: return NETWORK_ERROR;
            case ServerUnavailable: return SERVER_UNAVAILABLE;
            case ExpiredError:
            case ServerError: return SERVER_ERROR;
            case ConnectionErrorSdkUpdateInfo:
            case NetworkErrorSdkUpdateInfo: return UPDATE_INFO_CONNECTION_ERROR;
            case ServerUnavailableSdkUpdateInfo:
            case ServerErrorSdkUpdateInfo: return UPDATE_INFO_SERVER_ERROR;
            default: return UNKNOWN_ERROR;
        }
    }

    /**
     * Resource and view problems become CAMERA_UNAVAILABLE, session failures become
     * CAMERA_SESSION_ERROR, and every already-started or already-stopped case becomes
     * ALREADY_IN_STATE. The remaining values, such as WrongParameter or ARViewIsNotAvailable, fall
     * to UNKNOWN_ERROR.
     */
    static String codeOf(CameraError error) {
        switch (error) {
            case OK: return OK;
            case CameraAccessNotPermitted: return PERMISSION_AT_PREVIEW;
            case OperatingOtherRequest: return OPERATING_OTHER_REQUEST;
            case NoCameraResource:
            case FailToGetCameraDeviceResource:
            case NotEnoughDeviceResource:
            case PreviewViewIsNotAvailable: return CAMERA_UNAVAILABLE;
            case FailToConfigureCaptureSession:
            case FailToSetupCaptureSession:
            case RuntimeErrorIsOccurred: return CAMERA_SESSION_ERROR;
            case PreviewAlreadyStopped:
            case DecodeAlreadyStarted:
            case DecodeAlreadyStopped:
            case ARAlreadyStarted:
            case ARAlreadyStopped: return ALREADY_IN_STATE;
            default: return UNKNOWN_ERROR;
        }
    }

    /** Null when preview, decoding and AR may run: the licence is Active and a controller is there. */
    private String refusal() {
        // The licence is checked before the controller, so an inactive licence reports
        // NOT_AUTHENTICATED even when no controller exists.
        if (authenticator == null || authenticator.getState() != Authenticator.State.Active) {
            return NOT_AUTHENTICATED;
        }
        if (controller == null) {
            return UNKNOWN_ERROR;
        }
        return null;
    }

    private boolean hasCameraPermission() {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private DecodeType decodeType() {
        // FrameID is chosen only when the licence lists frame IDs and does not list light IDs; an
        // empty list keeps LightID. Example: a list holding only FrameID gives FrameID, and one
        // holding both LightID and FrameID gives LightID.
        if (authenticator != null && !authenticator.getFrameIDs().isEmpty()
                && !authenticator.getFrameIDs().contains(DecodeType.LightID.getValue())
                && authenticator.getFrameIDs().contains(DecodeType.FrameID.getValue())) {
            return DecodeType.FrameID;
        }
        return DecodeType.LightID;
    }

    public void resumeSDKAsync(ErrorInfo errorInfo, Activity activity, Intent intent, SDKEventListener sdkEventListener) {
        // The listener is stored before the work is queued, so link results of later decodes reach
        // it too.
        this.sdkEventListener = sdkEventListener;
        // The call itself always reports OK; the real outcome comes only through
        // onResumeSDKFinished.
        errorInfo.copyFrom(error(OK));
        executor.submit(() -> {
            String code;
            if (!hasCameraPermission()) {
                // Without camera permission no other step runs, and the licence intent is not
                // processed.
                code = CAMERA_PERMISSION;
            } else {
                try {
                    if (authenticator == null) {
                        authenticator = Authenticator.create(config, SDKMode.Online);
                    }
                    // The caller's activity and intent are processed with the app key. Any result
                    // other than OK skips every step below.
                    code = codeOf(authenticator.processIntent(activity, config.getAppKey(), intent));
                    // Calibration runs only for light IDs and only after a good licence. It blocks
                    // this worker for up to the timeout, and any result other than OK, a timeout
                    // included, makes resuming report CAMERA_UNAVAILABLE.
                    if (OK.equals(code) && DecodeType.LightID.equals(decodeType())
                            && calibrate(activity) != ConvertTask.ConvertResult.OK) {
                        code = CAMERA_UNAVAILABLE;
                    }
                    if (OK.equals(code) && controller == null) {
                        controller = createController();
                    }
                    // controller is non-null here, because an OK code means the step above either
                    // built it or found it already built.
                    if (OK.equals(code) && controller.checkInvalidDevice()) {
                        code = UNSUPPORTED_DEVICE;
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, e);
                    code = UNKNOWN_ERROR;
                }
            }
            // Runs on the worker thread, not the main thread. The SDKInfo shows the state right
            // after this resume.
            sdkEventListener.onResumeSDKFinished(error(code), getSDKInfo(new ErrorInfo()));
        });
    }

    /** Light-ID decoding needs this device's camera calibration: from the database, the server or a camera run. */
    private ConvertTask.ConvertResult calibrate(Context context) throws Exception {
        // The named class has to extend ConvertTask and declare a constructor taking
        // (Authenticator, ControllerConfig, SDKMode); setAccessible lets that constructor be
        // non-public.
        Constructor<? extends ConvertTask> constructor = Class.forName(CALIBRATOR)
                .asSubclass(ConvertTask.class)
                .getDeclaredConstructor(Authenticator.class, ControllerConfig.class, SDKMode.class);
        constructor.setAccessible(true);
        ConvertTask calibrator = constructor.newInstance(authenticator, config, SDKMode.Online);
        // The callback may arrive on any thread. The queue hands its result to this worker thread,
        // which blocks in poll until the result comes or the timeout passes.
        BlockingQueue<ConvertTask.ConvertResult> result = new LinkedBlockingQueue<>();
        calibrator.execute(context, result::add);
        ConvertTask.ConvertResult outcome = result.poll(CALIBRATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // null means no result arrived in time; the calibrator is told to stop so it does not go
        // on working.
        if (outcome == null) {
            calibrator.cancel();
            return ConvertTask.ConvertResult.FailToGetSkew;
        }
        return outcome;
    }

    private DecodeControllerBase createController() throws Exception {
        // Same reflective pattern as calibrate, here with DecodeControllerBase as the required
        // base class.
        Constructor<? extends DecodeControllerBase> constructor = Class.forName(CONTROLLER)
                .asSubclass(DecodeControllerBase.class)
                .getDeclaredConstructor(Authenticator.class, ControllerConfig.class, SDKMode.class);
        constructor.setAccessible(true);
        return constructor.newInstance(authenticator, config, SDKMode.Online);
    }

    public void pauseSDK(ErrorInfo errorInfo, Context context) {
        // Reports OK at once. stopAll runs later on the worker thread, after any resume that is
        // already queued.
        errorInfo.copyFrom(error(OK));
        // Reads the field once, so the submitted task stops the controller that is present at this
        // moment.
        DecodeControllerBase controller = this.controller;
        if (controller != null) {
            executor.submit(controller::stopAll);
        }
    }

    public void destroySDK(ErrorInfo errorInfo) {
        // stopAll is queued before shutdown, so it still runs. shutdown lets queued work finish
        // but rejects new tasks afterwards.
        pauseSDK(errorInfo, context);
        executor.shutdown();
        if (authenticator != null) {
            // reset runs at once on the caller's thread, and it may run before the queued stopAll
            // does.
            authenticator.reset();
        }
    }

    public SDKInfo getSDKInfo(ErrorInfo errorInfo) {
        errorInfo.copyFrom(error(OK));
        DecodeControllerBase controller = this.controller;
        // Before any controller exists, support is reported as Supported and the camera as
        // Stopped. Without an authenticator the startup sequence is Standalone;
        // decode-with-preview is always true and both prefetch timestamps are null.
        boolean supported = controller == null || controller.isDecodeSupported(context, decodeType());
        return new SDKInfo(supported ? SupportStatus.Supported : SupportStatus.Unsupported, decodeType(),
                authenticator != null ? authenticator.getStartupSequence() : StartupSequence.Standalone,
                true, controller != null ? controller.getCameraStatus() : CameraStatus.Stopped, null, null);
    }

    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener) {
        // A refusal returns before the controller is touched, so the listener is never called.
        // Otherwise the ErrorInfo holds the immediate result, and the listener later hears start
        // and stop events, each mapped through codeOf.
        String refusal = refusal();
        if (refusal != null) {
            errorInfo.copyFrom(error(refusal));
            return;
        }
        CameraError result = controller.startPreview(textureView, decodeType(), new DecodeControllerBase.OperationCallback() {
            @Override
            public void onStarted(CameraError error) {
                previewEventListener.onStartPreviewFinished(error(codeOf(error)));
            }

            @Override
            public void onStopped(CameraError error, boolean isAutoStop) {
                previewEventListener.onStopPreviewFinished(error(codeOf(error)));
            }
        });
        errorInfo.copyFrom(error(codeOf(result)));
    }

    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener,
                                  DefaultTargetView defaultTargetView) {
        // The view is kept even when the preview is refused, and decodes started later update it.
        this.targetView = defaultTargetView;
        startPreviewAsync(errorInfo, textureView, previewEventListener);
    }

    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener,
                                  List<View> toDraws) {
        startPreviewAsync(errorInfo, textureView, previewEventListener);
    }

    public void stopPreviewAsync(ErrorInfo errorInfo) {
        String refusal = refusal();
        // Synchronous: this is either the refusal or the mapped result of stopPreview.
        errorInfo.copyFrom(error(refusal != null ? refusal : codeOf(controller.stopPreview())));
    }

    public void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener, RectF decodeArea) {
        // Uses a fresh default DecodeConfiguration.
        startDecodeAsync(errorInfo, scanMode, decodeEventListener, decodeArea, new DecodeConfiguration());
    }

    public void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener,
                                 RectF decodeArea, DecodeConfiguration decodeConfiguration) {
        String refusal = refusal();
        if (refusal != null) {
            errorInfo.copyFrom(error(refusal));
            return;
        }
        CameraError result = controller.startDecode(scanMode, decodeArea, decodeConfiguration,
                new DecodeControllerBase.OperationCallback() {
                    @Override
                    public void onStarted(CameraError error) {
                        decodeEventListener.onStartDecodeFinished(error(codeOf(error)));
                    }

                    @Override
                    public void onStopped(CameraError error, boolean isAutoStop) {
                        decodeEventListener.onStopDecodeFinished(error(codeOf(error)), isAutoStop);
                    }
                },
                new DecodeControllerBase.DecodeListener() {
                    @Override
                    public void onDecodeStatusChanged(DecodeStatus status) {
                        // Status changes are always reported with OK, and the target view is
                        // updated on the main thread.
                        decodeEventListener.onDecodeStatusChanged(error(OK), status);
                        // Read once into a local, so the posted update uses the view that was set
                        // at this moment even if targetView changes before it runs.
                        DefaultTargetView view = targetView;
                        if (view != null) {
                            mainHandler.post(() -> view.updateStatus(status));
                        }
                    }

                    @Override
                    public void onDecodeProgressChanged(int progress) {
                        decodeEventListener.onUpdateDecodeProgress(progress);
                    }

                    @Override
                    public void onChangePacketDetected(boolean detected) {
                    }
                }, null,
                (code, target, links) -> deliverLinks(code, links, decodeEventListener));
        errorInfo.copyFrom(error(codeOf(result)));
    }

    /** The links of a decoded ID go to the app's SDKEventListener through the link communicator. */
    void deliverLinks(DecodeControllerBase.ConvertResultCode code, JSONArray links, DecodeEventListener decodeEventListener) {
        String resultCode;
        // Example: NoConvertResult becomes NO_CONVERT_RESULT, and UnknownError, like any value not
        // listed, becomes UNKNOWN_ERROR.
        switch (code) {
            case OK: resultCode = OK; break;
            case NoConvertResult: resultCode = NO_CONVERT_RESULT; break;
            case ConnectionError: resultCode = CONNECTION_ERROR; break;
            case NetworkError: resultCode = NETWORK_ERROR; break;
            case ServerError: resultCode = SERVER_ERROR; break;
            default: resultCode = UNKNOWN_ERROR; break;
        }
        // The decode listener hears the code first. The links go only through the communicator.
        if (decodeEventListener != null) {
            decodeEventListener.onDecodeFinished(error(resultCode));
        }
        // When no resume has stored a listener, the links are dropped after the decode listener is
        // told.
        if (sdkEventListener == null) {
            return;
        }
        try {
            Constructor<? extends LicenseTask> constructor = Class.forName(COMMUNICATOR)
                    .asSubclass(LicenseTask.class).getDeclaredConstructor(SDKEventListener.class);
            constructor.setAccessible(true);
            // The communicator gets the same code, so a failed conversion reaches onResponse
            // together with its error and whatever links came.
            constructor.newInstance(sdkEventListener).onResponse(error(resultCode), links);
        } catch (Exception e) {
            Logger.error(TAG, e);
            sdkEventListener.onResponseFromID(error(UNKNOWN_ERROR), null);
        }
    }

    public void stopDecodeAsync(ErrorInfo errorInfo) {
        String refusal = refusal();
        // Synchronous: this is either the refusal or the mapped result of stopDecode.
        errorInfo.copyFrom(error(refusal != null ? refusal : codeOf(controller.stopDecode())));
    }

    public void startARAsync(ErrorInfo errorInfo, String data, AREventListener arEventListener) {
        String refusal = refusal();
        if (refusal != null) {
            errorInfo.copyFrom(error(refusal));
            return;
        }
        // Only the immediate code reaches the caller. The controller's started and stopped events
        // are not forwarded to arEventListener.
        CameraError result = controller.startAR(context, authenticator, data, new DecodeControllerBase.OperationCallback() {
            @Override
            public void onStarted(CameraError error) {
            }

            @Override
            public void onStopped(CameraError error, boolean isAutoStop) {
            }
        }, new DecodeControllerBase.ARCallback() {
        });
        errorInfo.copyFrom(error(codeOf(result)));
    }

    public void stopARAsync(ErrorInfo errorInfo) {
        String refusal = refusal();
        errorInfo.copyFrom(error(refusal != null ? refusal : codeOf(controller.stopAR())));
    }

    public void setARView(ErrorInfo errorInfo, GLSurfaceView glSurfaceView) {
        String refusal = refusal();
        // The GL view goes to the controller only under the same Active-licence condition as the
        // other calls.
        errorInfo.copyFrom(error(refusal != null ? refusal : codeOf(controller.initAR(glSurfaceView, context))));
    }

    private void saveSetting(java.util.function.BiConsumer<ConfigRepository, String> saver, String value) {
        SdkDatabaseHelper dbHelper = SdkDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same transaction pattern as the constructor: the saver runs, commit follows only if it
        // returned normally, and the transaction is always ended.
        try {
            saver.accept(new ConfigRepository(db), value);
            dbHelper.commitTransaction(db);
        } finally {
            dbHelper.endTransaction(db);
        }
    }

    public void saveConvertAttribute(ErrorInfo errorInfo, String data) {
        // Reports OK whenever saving returns. A database exception propagates to the caller
        // instead of becoming an error code.
        saveSetting(ConfigRepository::saveConvertAttribute, data);
        errorInfo.copyFrom(error(OK));
    }

    public void saveLanguageAttribute(ErrorInfo errorInfo, String data) {
        saveSetting(ConfigRepository::saveLanguageAttribute, data);
        errorInfo.copyFrom(error(OK));
    }

    public String getConvertAttribute(ErrorInfo errorInfo) {
        errorInfo.copyFrom(error(OK));
        // Reads without a transaction and returns whatever the repository holds, always reporting
        // OK.
        return new ConfigRepository(SdkDatabaseHelper.getInstance(context).getReadableDatabase()).getConvertAttribute();
    }

    public String getLanguageAttribute(ErrorInfo errorInfo) {
        errorInfo.copyFrom(error(OK));
        return new ConfigRepository(SdkDatabaseHelper.getInstance(context).getReadableDatabase()).getLanguageAttribute();
    }
}

/*
 * Runs a camera scanning screen that drives an embedded ID-decoding SDK through resume, preview
 * and decode, then returns the decoded JSON to the caller. onResume calls resumeSdk, and on
 * success the reported decode type (LightID or FrameID) selects the layout, the decode rectangle
 * measured after layout, and the progress bar, before the preview starts. The preview-started
 * callback sets the decode configuration and starts decoding, and onResponseFromID finishes the
 * activity with the JSON result. A one-permit semaphore serializes startPreviewing, startDecoding
 * and stopPreviewing: each waits up to five seconds for it and it is returned on immediate failure
 * paths or in the SDK's finished callbacks. SDK errors pass through handleSdkError into a single
 * reusable dialog whose button retries decoding, opens app settings or finishes, while the paused,
 * helpShown and fatalError flags decide whether such a dialog may appear.
 */
package jp.co.welsalor.tapps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.SDKInfo;
import com.zennolor.lightid.sdk.embedded.SDKManager;
import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeSequence;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.LanguageAttribute;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.welsalor.Tsite.R;

import org.json.JSONArray;

public class LinkRayActivity extends BaseActivity {

    /**
     * Language attribute handed to the SDK through saveLanguageAttribute after every successful
     * resume.
     */
    private static final String language = LanguageAttribute.JA;

    /**
     * Outcome of the runtime camera request; only BEFORE_CHECK lets resumeSdk ask for the
     * permission, so a permission failure after an answer goes to the error dialog instead of
     * asking again.
     */
    enum CameraPermissionState {
        BEFORE_CHECK,
        GRANTED,
        DENIED
    }
    /**
     * What the error dialog's positive button does, as dispatched in onErrorDialogClick.
     */
    enum ErrorAction {
        START_DECODE,
        NO_PERMISSION,
        FINISH,
    }

    /**
     * Request code for requestPermissions; onRequestPermissionsResult acts only on this code.
     */
    private final int CAMERA_PERMISSION = 0;
    /**
     * Request code for the help screen; onActivityResult uses it to clear helpShown without
     * calling super.
     */
    private final int HELP_REQUEST_CODE = 1014;

    private ProgressBar progressBar;
    private TextView progressText;
    private AlertDialog dialog;
    private AlertDialog.Builder errorDialogBuilder;
    private View topBackgroundView;
    private View leftBackgroundView;
    private View frameView;
    private View rightBackgroundView;
    private View bottomBackgroundView;
    /**
     * Region passed to startDecodeAsync; set by the one-shot global layout listener in resumeSdk,
     * so it stays null until the first layout pass after a successful resume.
     */
    private RectF decodeRect;
    private TextureView previewTexture;
    private Group lightGroup;
    private Group frameGroup;
    private Group lightProgressGroup;
    private Group frameProgressGroup;

    private ImageView speechBubble;

    /**
     * True from the moment help is launched until its result returns; while set, the resume path
     * does not start the preview, non-fatal dialogs are suppressed, and a successful decode stop
     * also stops the preview.
     */
    private boolean helpShown = false;
    /**
     * One permit shared by the preview and decode operations so that only one SDK camera operation
     * runs at a time; the caller acquires it, and the matching finished callback or failure path
     * returns it.
     */
    private final Semaphore decodeLock = new Semaphore( 1);
    private CameraPermissionState cameraPermission = CameraPermissionState.BEFORE_CHECK;
    private SDKManager sdkManager;
    /**
     * Bound to the creating thread's looper; showCurrentDialog is posted through it so dialogs are
     * built on that thread.
     */
    private Handler handler = new Handler();
    /** Shows the speech bubble; cancelled at destroy. */
    private java.util.Timer speechBubbleTimer;
    /**
     * Set in onPause and cleared in onResume; suppresses non-fatal error dialogs and keeps
     * onStopDecodeFinished from stopping the preview.
     */
    private boolean paused;
    /**
     * Changed per decode type in onStartPreviewFinished just before startDecoding passes it to the
     * SDK.
     */
    private DecodeConfiguration decodeConfiguration = new DecodeConfiguration();
    /**
     * Read from the START_TSTAMP extra at creation; decides whether a scheme link is handled here
     * or sent to SplashActivity.
     */
    private boolean fromTStamp  = false;
    /**
     * Set only for LID-30067112 in handleSdkError and cleared only by a scheme link in
     * onNewIntent; while set, onResume skips resumeSdk and the error dialog bypasses the
     * pause/help gating and survives onPause.
     */
    private boolean fatalError = false;

    /**
     * Builds the decode region in pixels from a measured view, so it is only meaningful after
     * layout. FrameID spans the full display width starting 120 dp down, and LightID starts at the
     * origin with the view's width; both add 96 dp to the view height. Example with density 2.0
     * and a 400 px tall view: FrameID gives top 240 and bottom 240 + 192 + 400 = 832, while
     * LightID gives top 0 and bottom 592.
     */
    private RectF getDecodeRect(View view, DecodeType decodeType) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        float top, bottom, left, right;
        left = 0;

        if (DecodeType.FrameID == decodeType) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            right = size.x;

            top = 120 * metrics.density;
            bottom = top + (48 * 2 * metrics.density) + view.getHeight();
        } else {
            top = 0;
            bottom = (48 * metrics.density * 2) + view.getHeight();

            right = view.getWidth();
        }
        return new RectF(left, top, right, bottom);

    }

    /**
     * Flattens the SDK state into one line for the tag strings in resumeSdk; null info yields
     * "(null)", and each prefetch timestamp falls back to "(null)" on its own.
     */
    private String describeSdkInfo(SDKInfo sdkInfo) {
        String description = "(null)";
        if (sdkInfo != null) {
            description = "SDKInfo...";
            description += "SupportStatus : " + sdkInfo.getSupportStatus().toString() + ", ";
            description += "DecodeType : " + sdkInfo.getDecodeType().toString() + ", ";
            description += "SetupStatus : " + sdkInfo.getStartupSequence().toString() + ", ";
            description += "DecodeWithPreview : " + sdkInfo.isDecodeWithPreview() + ", ";
            description += "CameraStatus : " + sdkInfo.getCameraStatus().toString() + ", ";
            Date prefetchDate = sdkInfo.getPrefetchServiceListTimestamp();
            description += "PrefetchDate(ServiceList) : " + ((prefetchDate != null) ? prefetchDate.toString() : "(null)") + ", ";
            prefetchDate = sdkInfo.getPrefetchConvertListTimestamp();
            description += "PrefetchDate(ConvertList) : " + ((prefetchDate != null) ? prefetchDate.toString() : "(null)");
        }
        return description;
    }

    /**
     * DecodeType.None takes the else branch of setGroupVisibility, so both progress groups become
     * INVISIBLE; posting lets this run from SDK callbacks.
     */
    private void hideDecodeViews() {
        postGroupVisibility(DecodeType.None, View.INVISIBLE);
    }

    /**
     * Both progress groups are reset to GONE first so at most the group for the given decode type
     * can show; touches views, so callers go through postGroupVisibility.
     */
    private void setGroupVisibility(DecodeType decodeType, int visible) {
        frameProgressGroup.setVisibility(View.GONE);
        lightProgressGroup.setVisibility(View.GONE);
        if (decodeType == DecodeType.LightID) {
            lightProgressGroup.setVisibility(visible);
        } else if (decodeType == DecodeType.FrameID) {
            frameProgressGroup.setVisibility(visible);
        } else {
            frameProgressGroup.setVisibility(View.INVISIBLE);
            lightProgressGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The dialog reference is cleared before acting, so the next error can build a fresh dialog.
     * START_DECODE retries decoding on the running preview, NO_PERMISSION opens this app's system
     * settings page in a new task without finishing, and FINISH closes the activity.
     */
    private void onErrorDialogClick(ErrorAction action, DialogInterface dialog, int which) {

        hideDecodeViews();
        dialog.dismiss();
        this.dialog = null;

        if (action == ErrorAction.START_DECODE) {
            startDecoding();
        } else if (action == ErrorAction.NO_PERMISSION) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (action == ErrorAction.FINISH) {
            finish();
        }

    }

    /**
     * Handler for the Close button, which showErrorDialog adds only for NO_PERMISSION; finishes
     * without setting a result.
     */
    private void onCloseDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog = null;
        finish();
    }

    /**
     * Always posted through handler, so the dialog is created and shown on the thread that built
     * the activity. An error posted before an earlier one's dialog showed is dropped here.
     */
    private void showCurrentDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = errorDialogBuilder.create();
        dialog.show();
    }

    /**
     * Hides the progress views and asks the SDK to resume asynchronously with the current intent,
     * so a link stored by onNewIntent reaches the SDK. Runs on every onResume unless fatalError is
     * set; view work in the callback is moved to the UI thread.
     */
    private void resumeSdk() {
        hideDecodeViews();
        ErrorInfo errorInfo = new ErrorInfo();
        sdkManager.resumeSDKAsync(errorInfo, this, getIntent(), new SDKEventListener() {
            @Override
            public void onResumeSDKFinished(ErrorInfo errorInfo, SDKInfo sdkInfo) {
                String tag = "[onResumeSDKFinished] " + describeSdkInfo(sdkInfo);
                // The decode type reported by the SDK picks the visible group, the view the decode
                // rectangle is measured from, the progress bar, and the help page URL.
                if (errorInfo.isSucceeded()) {  // SUCCEED
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DecodeType decodeType = sdkInfo.getDecodeType();
                            int helpUrlId;
                            if (decodeType == DecodeType.FrameID) {     // FRAME_ID
                                lightGroup.setVisibility(View.GONE);
                                frameGroup.setVisibility(View.VISIBLE);
                                topBackgroundView.setVisibility(View.VISIBLE);
                                leftBackgroundView.setVisibility(View.VISIBLE);
                                frameView.setVisibility(View.VISIBLE);
                                rightBackgroundView.setVisibility(View.VISIBLE);
                                bottomBackgroundView.setVisibility(View.VISIBLE);
                                final View view =findViewById(R.id.frame);
                                // The listener removes itself on its first call, so decodeRect is
                                // computed once per resume, after the frame view has a real size.
                                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        decodeRect = getDecodeRect(view, decodeType);
                                    }
                                });
                                // Reassigned on every resume so updateProgress always writes to
                                // the bar of the current decode type.
                                progressBar = findViewById(R.id.progressFrame);
                                helpUrlId = R.string.linkray_guide_frame_url;
                            } else {        // LIGHT_ID
                                lightGroup.setVisibility(View.VISIBLE);
                                frameGroup.setVisibility(View.GONE);
                                final View view = findViewById(R.id.light_decode_view);
                                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        decodeRect = getDecodeRect(view, decodeType);
                                    }
                                });
                                progressBar = findViewById(R.id.progress);
                                helpUrlId = R.string.linkray_guide_light_url;
                            }

                            progressBar.setProgress(0);

                            // Shared by the guide button and the speech bubble; setting helpShown
                            // holds back error dialogs while help is open, and onActivityResult
                            // clears it when help returns.
                            View.OnClickListener onClickHelp = v -> {
                                Intent intent = new Intent(LinkRayActivity.this, LinkRayHelpActivity.class);
                                intent.putExtra("URL", getString(helpUrlId));
                                startActivityForResult(intent, HELP_REQUEST_CODE);
                                helpShown = true;
                            };
                            findViewById(R.id.guide).setOnClickListener(onClickHelp);
                            speechBubble.setOnClickListener(onClickHelp);
                            // Finishes with RESULT_OK and no data, unlike finishWithResult, which
                            // attaches the JSON.
                            findViewById(R.id.close).setOnClickListener((v) -> {
                                setResult(RESULT_OK);
                                finish();
                            });

                            // The convert attribute is saved as an empty string and the language
                            // as JA after each resume; neither ErrorInfo is checked, so the flow
                            // continues whatever they report.
                            ErrorInfo saveConvertAttributeError = new ErrorInfo();
                            sdkManager.saveConvertAttribute(saveConvertAttributeError, "");

                            ErrorInfo saveLanguageAttributeError = new ErrorInfo();
                            sdkManager.saveLanguageAttribute(saveLanguageAttributeError, language);

                            // The preview starts only while help is closed; a missing texture view
                            // shows an NE0051 dialog that finishes the activity.
                            if (!helpShown) {
                                if (previewTexture == null) {
                                    String errorStr = getString(R.string.NE0051);
                                    showErrorDialog(errorStr, ErrorAction.FINISH);
                                } else {
                                    startPreviewing();
                                }
                            }
                        }
                    });
                } else { // FAILED
                    // For the permission code the runtime request is made only before any answer
                    // was recorded; the system dialog pauses and resumes the activity, so
                    // resumeSdk runs again afterwards, and a denial then leads to the settings
                    // dialog via handleSdkError.
                    if (errorInfo.getErrorCode().equals("LID-30067005")) {      // CAMERA PERMISSION
                        if (cameraPermission == CameraPermissionState.BEFORE_CHECK) {
                            ActivityCompat.requestPermissions(LinkRayActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                        } else {
                            handleSdkError(errorInfo, ErrorAction.FINISH);
                        }
                    } else {
                        handleSdkError(errorInfo, ErrorAction.FINISH);
                    }
                }

            }

            @Override
            public void onResponseFromID(ErrorInfo errorInfo, JSONArray jsonArray) {
                // SUCCEED
                if (errorInfo.isSucceeded()) {
                    String tag = "[onResponseFromID] jsonArray = " + jsonArray.toString();
                    runOnUiThread(() -> finishWithResult(jsonArray));
                    // FAILED
                } else {
                    handleSdkError(errorInfo, ErrorAction.START_DECODE);
                }
            }

            // The extra FINISH_ACTIVITY_LINK_RAY carries the array as JSON text.
            private void finishWithResult(JSONArray jsonArray) {
                Intent intent = new Intent();
                intent.putExtra("FINISH_ACTIVITY_LINK_RAY", jsonArray.toString());
                setResult(RESULT_OK, intent);
                finish();
            }

        });
    }

    /**
     * Lets SDK callback threads change view visibility by hopping to the UI thread.
     */
    private void postGroupVisibility(DecodeType decodeType, int visible) {
        runOnUiThread(() -> setGroupVisibility(decodeType, visible));
    }

    /**
     * Maps an SDK error code to a message resource formatted with the code. Both permission codes
     * replace the caller's action with NO_PERMISSION so the dialog offers settings, LID-30067112
     * sets fatalError before showing so it appears even while paused or in help, and unknown codes
     * use NE0020. Example: LID-30027104 during decoding shows NE0024 with an OK button that
     * finishes.
     */
    private void handleSdkError(ErrorInfo errorInfo, ErrorAction action) {
        String errorDialogMessage;
        // action can be changed if permission denied
        switch (errorInfo.getErrorCode()) {
            case "LID-30017302":
            case "LID-30067005":
                errorDialogMessage = getString(R.string.NE0023, errorInfo.getErrorCode());
                action = ErrorAction.NO_PERMISSION;
                break;
            case "LID-30027103":
            case "LID-30027104":
            case "LID-30027113":
            case "LID-30027114":
            case "LID-30027309":
            case "LID-30027310":
                errorDialogMessage = getString(R.string.NE0024, errorInfo.getErrorCode());
                break;
            case "LID-30067003":
            case "LID-30067004":
            case "LID-30067006":
            case "LID-30067201":
                errorDialogMessage = getString(R.string.NE0022, errorInfo.getErrorCode());
                break;
            case "LID-30067112":
                fatalError = true;
                errorDialogMessage = getString(R.string.NE0025, errorInfo.getErrorCode());
                break;
            default:
                errorDialogMessage = getString(R.string.NE0020, errorInfo.getErrorCode());
                break;
        }
        showErrorDialog(errorDialogMessage, action);
    }

    /**
     * At most one dialog at a time: an error arriving while one is showing is dropped, not queued.
     * The builder is created once, lazily, and is not cancelable, so only its buttons can dismiss
     * the dialog.
     */
    private void showErrorDialog(String message, ErrorAction action) {
        // ALREADY APPEARED
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // skip while paused or help shown, unless the error is fatal
        if (!fatalError && (paused || helpShown)) {
            return;
        }
        // DIALOG INIT
        if (errorDialogBuilder == null) {
            errorDialogBuilder = new AlertDialog.Builder(this);
            errorDialogBuilder.setCancelable(false);
        }
        // SHOW
        synchronized (errorDialogBuilder) {
            errorDialogBuilder.setTitle("");
            errorDialogBuilder.setMessage(message);
            String positiveButton;
            if (action == ErrorAction.NO_PERMISSION) {
                positiveButton  = getString(R.string.btn_settings);
            } else {
                positiveButton  = getString(R.string.btn_ok);
            }
            errorDialogBuilder.setPositiveButton(positiveButton, (dialog, which) -> onErrorDialogClick(action, dialog, which));
            if (action == ErrorAction.NO_PERMISSION) {
                errorDialogBuilder.setNegativeButton(getString(R.string.btn_close), (dialog, which) -> onCloseDialogClick(dialog, which));
            }

            // showCurrentDialog reads the builder when it runs, so the most recent message and
            // buttons are what appear.
            handler.post(this::showCurrentDialog);
        }
    }

    /**
     * Waits up to five seconds for decodeLock, then starts decoding only when the SDK reports
     * Previewing; any other camera status or null info returns the permit and does nothing. A
     * timeout or interrupt shows NE0021 with FINISH. On success the permit stays held across the
     * async call until onStartDecodeFinished.
     */
    private void startDecoding() {
        boolean acquired = false;
        try {
            acquired = decodeLock.tryAcquire(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (acquired) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = sdkManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                if (sdkInfo.getCameraStatus() == CameraStatus.Previewing) {
                    ErrorInfo decodeError = new ErrorInfo();
                    sdkManager.startDecodeAsync(decodeError, ScanMode.LinkConvert, new DecodeEventListener() {
                        @Override
                        public void onUpdateDecodeProgress(int progress) {
                            // Progress arrives off the UI thread, so the view update is posted to
                            // it.
                            runOnUiThread(() -> updateProgress(sdkInfo, progress));
                        }

                        // sdkInfo is the snapshot taken before decoding began. Example: progress
                        // 42 sets the bar to 42 and the text to "42%".
                        private void updateProgress(SDKInfo sdkInfo, int progress) {
                            postGroupVisibility(sdkInfo.getDecodeType(), View.VISIBLE);
                            progressBar.setProgress(progress);
                            String progressString = progress + "%";
                            progressText.setText(progressString);
                        }

                        @Override
                        public void onStartDecodeFinished(ErrorInfo errorInfo) {
                            // Releasing only when no permit is free keeps the semaphore from
                            // rising above one permit.
                            if (decodeLock.availablePermits() == 0) {
                                decodeLock.release();
                            }
                        /* SUCCEED */
                            if (errorInfo.isSucceeded()) {
                                // nop
                            } else {
                                /* FAILED */
                                handleSdkError(errorInfo, ErrorAction.FINISH);
                            }

                        }

                        @Override
                        public void onDecodeFinished(ErrorInfo errorInfo) {
                            if (errorInfo.isSucceeded()) {
                                // SUCCEED
                            } else {
                                // FAILED
                                handleSdkError(errorInfo, ErrorAction.FINISH);
                            }
                        }

                        @Override
                        public void onDecodeStatusChanged(ErrorInfo errorInfo, DecodeStatus decodeStatus) {
                            DecodePhase decodePhase = decodeStatus.getDecodePhase();
                            String tag = "[onDecodeStatusChanged] decodePhase = " + decodePhase;
                        }

                        @Override
                        public void onStopDecodeFinished(ErrorInfo errorInfo, boolean isAutoStop) {
                            // Only a stop not flagged as automatic returns the permit here.
                            if (!isAutoStop) {
                                if (decodeLock.availablePermits() == 0) {
                                    decodeLock.release();
                                }
                            }

                            if (errorInfo.isSucceeded()) {
                                // SUCCEED
                                if (!paused && helpShown) {
                                    stopPreviewing();
                                }
                            } else {
                                // FAILED
                                handleSdkError(errorInfo, ErrorAction.FINISH);
                            }
                        }

                        }, decodeRect, decodeConfiguration);

                    // startDecodeAsync reports an immediate failure through decodeError, and the
                    // permit is returned here before the dialog.
                    if (!decodeError.isSucceeded()) {
                        // FAILED
                        // release semaphore
                        decodeLock.release();
                        handleSdkError(decodeError, ErrorAction.FINISH);
                    }
                } else {
                    decodeLock.release();
                }
            } else {
                decodeLock.release();
            }
        } else {
            showErrorDialog(getString(R.string.NE0021), ErrorAction.FINISH);
        }
    }

    /**
     * Same locking pattern as startDecoding, but the preview starts only when the camera is
     * Stopped; on success the permit is held until onStartPreviewFinished.
     */
    private void startPreviewing() {
        boolean acquired = false;
        try {
            acquired = decodeLock.tryAcquire(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (acquired) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = sdkManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                if (sdkInfo.getCameraStatus() == CameraStatus.Stopped) {
                    // Without the preview surface yet, the permit is returned and the preview
                    // starts once the surface becomes available.
                    if (!previewTexture.isAvailable()) {
                        decodeLock.release();
                        // The listener detaches itself and re-enters startPreviewing, which
                        // acquires the permit again; returning true from onSurfaceTextureDestroyed
                        // lets the TextureView release the surface itself.
                        previewTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                previewTexture.setSurfaceTextureListener(null);
                                startPreviewing();
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                return true;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                            }
                        });
                        return;
                    }
                    ErrorInfo previewError = new ErrorInfo();
                    sdkManager.startPreviewAsync(previewError, previewTexture, new PreviewEventListener() {
                        @Override
                        public void onStartPreviewFinished(ErrorInfo errorInfo) {
                            // The permit is returned before chaining into startDecoding, which
                            // acquires the same permit; holding it would make startDecoding time
                            // out and show NE0021.
                            if (decodeLock.availablePermits() == 0) {
                                decodeLock.release();
                            }
                            /* SUCCEED */
                            if (errorInfo.isSucceeded()) {
                                ErrorInfo getSDKInfoError = new ErrorInfo();
                                SDKInfo sdkInfo = sdkManager.getSDKInfo(getSDKInfoError);
                                // With no SDK info, decoding does not start and no dialog is
                                // shown.
                                if (sdkInfo != null) {
                                    Map<String, Object> changeDecodeConfig = new HashMap<>();
                                    // LightID shows the SDK's decode image as the preview; FrameID
                                    // uses the DecodeOnly sequence. Only the current decode type's
                                    // configuration is changed.
                                    if (sdkInfo.getDecodeType() == DecodeType.LightID) {
                                        changeDecodeConfig.put(DecodeConfiguration.Key.SHOW_DECODE_IMAGE_AS_PREVIEW.toString(), true);
                                    } else {
                                        changeDecodeConfig.put(DecodeConfiguration.Key.DECODE_SEQUENCE.toString(), DecodeSequence.DecodeOnly);
                                    }
                                    decodeConfiguration.setConfigurations(sdkInfo.getDecodeType(), changeDecodeConfig);
                                    /* PREVIEW SUCCEED */
                                    startDecoding();
                                }
                            } else {
                                /* PREVIEW FAILED */
                                handleSdkError(errorInfo, ErrorAction.FINISH);
                            }
                        }

                        @Override
                        public void onStopPreviewFinished(ErrorInfo errorInfo) {
                            // Same guarded release as the other finished callbacks, so the count
                            // never exceeds one.
                            if (decodeLock.availablePermits() == 0) {
                                decodeLock.release();
                            }
                            if (errorInfo.isSucceeded()) {
                                // SUCCEED
                            } else {
                                // FAILED
                                handleSdkError(errorInfo, ErrorAction.FINISH);
                            }
                        }
                    });
                    if (!previewError.isSucceeded()) {
                        // FAILED
                        // release semaphore
                        decodeLock.release();
                        handleSdkError(previewError, ErrorAction.FINISH);
                    }
                } else {
                    decodeLock.release();
                }
            } else {
                decodeLock.release();
            }
        } else {
            showErrorDialog(getString(R.string.NE0021), ErrorAction.FINISH);
        }
    }

    /**
     * Stops the preview only when the SDK reports Previewing; other states or null info return the
     * permit at once, and a timeout shows NE0021. On a successful stop request the permit is not
     * released here.
     */
    private void stopPreviewing() {
        boolean acquired = false;
        try {
            acquired = decodeLock.tryAcquire(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (acquired) {
            ErrorInfo errorInfo = new ErrorInfo();
            SDKInfo sdkInfo = sdkManager.getSDKInfo(errorInfo);
            if (sdkInfo != null) {
                if (sdkInfo.getCameraStatus() == CameraStatus.Previewing) {
                    ErrorInfo stopPreviewError = new ErrorInfo();
                    sdkManager.stopPreviewAsync(stopPreviewError);
                    // An immediate failure from stopPreviewAsync returns the permit before the
                    // dialog is shown.
                    if (!stopPreviewError.isSucceeded()) {
                        // FAILED
                        // release lock
                        decodeLock.release();
                        handleSdkError(stopPreviewError, ErrorAction.FINISH);
                    } else {
                        // SUCCEED
                    }
                } else {
                    decodeLock.release();
                }
            } else {
                decodeLock.release();
            }
        } else {
            showErrorDialog(getString(R.string.NE0021), ErrorAction.FINISH);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The help result only clears helpShown and skips super; every other request code goes to
        // the base class.
        if (requestCode == HELP_REQUEST_CODE) {
            helpShown = false;
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // 状態復元時は処理を再利用せず終了
            setResult(RESULT_OK);
            finish();
            return;
        }

        // A scheme link that did not come with START_TSTAMP is sent to SplashActivity and this
        // activity finishes before the layout is set or the SDK is created, leaving sdkManager
        // null, which onPause and onDestroy check.
        if (getIntent() != null) {
            fromTStamp = getIntent().getBooleanExtra("START_TSTAMP", false);
            Uri linkUri = getIntent() != null ? getIntent().getData() : null;
            String uriScheme = linkUri != null ? linkUri.getScheme() : "";
            if (!fromTStamp && "com.zennolor.lightid".equals(uriScheme)) {
                Intent splashIntent = new Intent(this, SplashActivity.class);
                startActivity(splashIntent);
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_linkray);

        // The SDK is built from the key and data string resources; nothing is started until
        // onResume calls resumeSdk.
        sdkManager = new SDKManager(this, getString(R.string.linkray_key), getString(R.string.linkray_data));

        // Init Views
        previewTexture = findViewById(R.id.texture);
        speechBubble = findViewById(R.id.speechBubble);
        progressText = findViewById(R.id.progressRate);
        lightGroup = findViewById(R.id.group_light);
        frameGroup = findViewById(R.id.group_frame);
        lightProgressGroup = findViewById(R.id.group_light_progress);
        frameProgressGroup = findViewById(R.id.group_frame_progress);
        topBackgroundView = findViewById(R.id.topBackGroundFrame);
        leftBackgroundView = findViewById(R.id.leftBackGroundFrame);
        frameView = findViewById(R.id.frame);
        rightBackgroundView = findViewById(R.id.rightBackGroundFrame);
        bottomBackgroundView = findViewById(R.id.bottomBackGroundFrame);

        progressText.setText("0%");

        // One-shot timer on its own thread that shows the speech bubble after five seconds via the
        // UI thread; onDestroy cancels it.
        speechBubbleTimer = new java.util.Timer();
        speechBubbleTimer.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> speechBubble.setVisibility(View.VISIBLE));
                    }
                },
                5000
        );
    }

    @Override
    public void onDestroy() {
        // The SDK is destroyed only if onCreate got far enough to create it.
        ErrorInfo errorInfo = new ErrorInfo();
        if (sdkManager != null) {
            sdkManager.destroySDK(errorInfo);
        }
        if (speechBubbleTimer != null) {
            speechBubbleTimer.cancel();
        }
        handler = null;
        decodeConfiguration = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For a scheme link while launched with START_TSTAMP, clears fatalError, dismisses any
        // dialog and stores the intent, so the following onResume resumes the SDK again with the
        // new link. Without START_TSTAMP the link goes to SplashActivity; intents without that
        // scheme are ignored.
        super.onNewIntent(intent);

        Uri linkUri = intent.getData();
        String scheme = linkUri != null ? linkUri.getScheme() : null;

        if (linkUri != null && "com.zennolor.lightid".equals(scheme)) {
            if (fromTStamp) {
                fatalError = false;

                if (dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }

                setIntent(intent);
            } else {

                Intent splashIntent = new Intent(this, SplashActivity.class);
                startActivity(splashIntent);
                finish();
            }

        }

    }

    @Override
    public void onPause() {
        // paused is set first so errors raised while pausing are suppressed; the SDK is paused
        // only when it returns info, and non-fatal dialogs are dismissed because the next resume
        // may raise them again.
        paused = true;
        ErrorInfo pauseErrorInfo = new ErrorInfo();
        if (sdkManager != null && sdkManager.getSDKInfo(pauseErrorInfo) != null) {
            ErrorInfo errorInfo = new ErrorInfo();
            sdkManager.pauseSDK(errorInfo, this);
            // A fatal error's dialog stays: onResume does not resume the SDK, so it is the only
            // way out.
            if (dialog != null && !fatalError) {
                dialog.dismiss();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only records the answer; resuming is left to onResume. An empty result, as from a
        // cancelled request, leaves BEFORE_CHECK, so the next permission failure asks again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION) {
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA)) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    cameraPermission = CameraPermissionState.GRANTED;
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED){
                    // Denied
                    cameraPermission = CameraPermissionState.DENIED;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // paused is cleared before resumeSdk so errors during the resume can show a dialog; with
        // fatalError set the SDK stays paused and the fatal dialog remains the only way out.
        paused = false;

        if (!fatalError){
            resumeSdk();
        }
    }

}

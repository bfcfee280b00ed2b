/*
 * Runs a camera preview, optional AR processing and light-ID or frame-ID decoding on one screen,
 * then turns a finished decode into links for the user to pick and reports the chosen one. Each
 * public start or stop method checks and sets the busy, arOperating, decodeOperating and
 * arStarting flags, hands the work to a CameraController, and clears those flags in the listener
 * callback when the controller reports back. While a decode runs, this object is the
 * CoreModuleListener. It forwards progress to the DecodeListener and gives a complete result to a
 * single-thread executor. That executor converts the result, shows a chooser dialog when there are
 * several results or links, saves the chosen link through the web service and reports it to the
 * ConvertResultListener. A preview must be running before decode can start, and before AR can
 * start with a specified router; stopAll stops AR, then decode, then the preview.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.TextureView;

import androidx.annotation.Keep;

import logging.Logger;
import logging.Logger.LogLevel;
import collection.CollectionUtils;
import database.ConfigRepository;
import database.DeviceRepository;
import model.DecodeTarget;
import threading.ThreadUtils;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService;
import com.zennolor.lightid.sdk.embedded.BaseWebService.ServiceException;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.DecodeConfiguration;
import com.zennolor.lightid.sdk.embedded.DecodeControllerBase;
import com.zennolor.lightid.sdk.embedded.DecodeStatus;
import com.zennolor.lightid.sdk.embedded.constant.CameraStatus;
import com.zennolor.lightid.sdk.embedded.constant.DecodePhase;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.constant.StartupSequence;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.ARListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.CameraError;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.CameraStatus2;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.DecodeCallback;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController.PreviewListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.DecodeScanner.ScanParams;
import com.zennolor.lightid.sdk.embedded.internal.controller.LinkSelector.LinkSelectListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.ServiceSyncTask.SelectionCallback;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver.CoreModuleListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.CoreModuleDriver.DecodedFrame;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.DecodeProgress;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.DecodeResult;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.FrameIdProgress;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver.IDCoreModuleDriver;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ARSupport;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.artoolkit.ar.base.AREventListenerInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDConvertDataFlowController extends DecodeControllerBase implements CoreModuleListener {

	private static final String TAG = "IDConvertDataFlowController";
	
	/**
	 * Scanner of the running decode, assigned only once the controller reports that the decode
	 * started; while it is null, getCameraStatus reports Previewing rather than Decoding.
	 */
	private DecodeScanner scanner;
	private TextureView textureView; 
	private CameraController previewController;
	/**
	 * Set while a preview or decode start or stop request is in flight and cleared in the matching
	 * callback; requests made while it is set get OperatingOtherRequest, and stopAll polls it.
	 */
	private boolean busy = false;
	/**
	 * Set while an AR start or stop is in flight; stopPreview also sets it, and onPreviewStopped
	 * clears it.
	 */
	private boolean arOperating = false;
	private boolean decodeOperating = false;
	/**
	 * Set by startAR until onArStarted or onArStopped fires; startDecode refuses while it is set.
	 */
	private boolean arStarting = false;
	/**
	 * Becomes true only when ARSupport.setup in initAR finishes without NoClassDefFoundError.
	 */
	private boolean arAvailable = false;
	private DecodeType decodeType;
	private CameraDriver cameraDriver;
	/**
	 * Frame size reported by a non-LightID preview; createScanner parses FRAME_WIDTH and
	 * FRAME_HEIGHT from it.
	 */
	private Map<String, String> frameParams = new HashMap<>();
	private long skew;
	/**
	 * Set by stopAll just before it stops the preview, and passed to the caller's onStopped as its
	 * second argument.
	 */
	private boolean finishing = false;
	private ARListener arListener = null;
	/**
	 * Marks a decode stop requested from inside this class (notifyResult or stopAll); while it is
	 * set, a DecodeAlreadyStopped answer is not passed on to the caller.
	 */
	private boolean decodeStopping = false;
	private boolean arStopping = false;
	private BaseWebService webService;
	private ConvertDispatcher converter;
	private DecodeListener decodeListener;
	private ConvertResultListener resultListener;
	/**
	 * Created for each decode session; onUpdateDecodeProgress submits one completion task and then
	 * shuts it down, so later progress is ignored until a new executor is created.
	 */
	private ExecutorService executor;
	private Dialog dialog = null;


	/**
	 * Instantiates a new IDConvertDataFlowController object.
	 * 
	 * @param authenticator The Authenticator object.
	 * @param config        The configuration for this controller.
	 * @param sdkMode       Defines the SDKMode.
	 */
	@Keep
	protected IDConvertDataFlowController(Authenticator authenticator, ControllerConfig config, SDKMode sdkMode) {
		super(authenticator, config, sdkMode);
	}

	/**
	 * Runs the dismiss on the UI thread, and only when some dialog has been shown before.
	 */
	private void dismissDialog(final Activity activity) {
		if (dialog == null) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * The builder is shown on the UI thread, so the dialog field is assigned after this method
	 * returns, not during it.
	 */
	private void showDialog(final Activity activity, final AlertDialog.Builder builder) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = builder.show();
			}
		});
	}

	/**
	 * Receives the ConvertResult chosen from the decode results. A null result means nothing was
	 * chosen; a new executor is then created so that the next completed decode is processed
	 * instead of dropped.
	 */
	private LinkSelectListener linkListener = new LinkSelectListener() {

		@Override
		public void onConvertResult(ConvertResult result, Map<String, Object> additionalParams) {
			if (result == null) {
				executor = Executors.newSingleThreadExecutor();
				return;
			}

			DecodeTarget target = result.getDecodeTarget();
			// Target type 3 saves and reports every link of the result without asking the user.
			if (target.getTargetType() == 3) {
				dispatchToService(target, additionalParams, result.getLinks());
				notifyResult(ConvertResultCode.OK, target, result.getLinks());
			} else if (result.getLinks().length() == 1) {
				selectionListener.onSelect(result.getDecodeTarget(), additionalParams, result.getLinks().optJSONObject(0));
			} else {
				Activity activity = (Activity)textureView.getContext();
				ServiceSyncTask task = new ServiceSyncTask(activity, result, additionalParams, selectionListener);
				showDialog(activity, task);
			}
		}

	};

	/**
	 * Saves and reports the single link chosen for a decode target; notifyResult also stops the
	 * decode.
	 */
	private SelectionCallback selectionListener = new SelectionCallback() {

		@Override
		public void onSelect(DecodeTarget target, Map<String, Object> additionalParams, JSONObject selected) {
			if (target != null && selected != null) {
				Logger.log(LogLevel.DEBUG, TAG, "Select link! [ServiceData=%s, LinkSetting=%s", target, selected);
				JSONArray links = new JSONArray().put(selected);
				dispatchToService(target, additionalParams, links);
				notifyResult(ConvertResultCode.OK, target, links);
				return;
			}
			// A missing target or selection creates a new executor, so the next completed decode
			// is processed.
			executor = Executors.newSingleThreadExecutor();
		}

	};

	/**
	 * Called only from onDecodeStarted after the controller confirms the start. It builds the web
	 * service and a converter for the scan mode, plus a fresh executor; stopDecode treats a null
	 * executor as meaning this never ran.
	 */
	private void setupDecodeSession(ScanMode scanMode, DecodeListener decodeListener, ConvertResultListener resultListener) {
		this.decodeListener = decodeListener;
		this.resultListener = resultListener;
		this.webService = BaseWebService.getInstance(textureView.getContext(), authenticator, dbHelper);

		this.converter = ConvertDispatcher.create(authenticator, dbHelper, webService, scanMode);

		this.executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Reports to the listener first and then stops the decode. decodeStopping is set before the
	 * stop, so the stop counts as internal and a DecodeAlreadyStopped answer is not passed on.
	 */
	private void notifyResult(ConvertResultCode code, DecodeTarget target,
			JSONArray links) {
		resultListener.onResult(code, target, links);
		decodeStopping = true;
		stopDecode();
	}

	/**
	 * SUB_ID is put in the map only for frame-ID results in onUpdateDecodeProgress, so subId stays
	 * null for LightID.
	 */
	private void dispatchToService(DecodeTarget target, Map<String, Object> map, JSONArray settings) {
		StartupSequence type = authenticator.getStartupSequence();
		String subId = null;
		if (map.containsKey("SUB_ID")) {
			subId = (String) map.get("SUB_ID");
		}
		if (type.getValue() == 11) {
			authenticator.getResultInfo();
			throw new NullPointerException();
		} else {
			// Reads the app and client ids from the config repository, then saves the target id,
			// the decodeType field, the sub id and the chosen links through the web service.
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			ConfigRepository configRepository = new ConfigRepository(database);

			String appId = configRepository.getAppId();
			String clientId = configRepository.getClientId();
			String targetId = target.getId();
			webService.saveServices(targetId, appId, clientId, decodeType, subId, settings);
		}
	}

	/**
	 * shutdownNow also interrupts a completion task that is still running. Clearing the listeners
	 * turns late CoreModuleListener callbacks, which null-check decodeListener, into no-ops; the
	 * executor reference itself is kept.
	 */
	private void releaseDecodeResources() {
		if (!executor.isShutdown()) {
			executor.shutdownNow();
		}

		converter = null;
		webService = null;
		resultListener = null;
		decodeListener = null;
	}

	/**
	 * Runs on the session executor once per completed decode. It copies the parameters into its
	 * own map, so the caller's map is not changed.
	 */
	private class DecodeCompleteTask implements Runnable {
		private final Map<String, Object> additionalParams = new HashMap<>();
		private final DecodeResult progress;

		public DecodeCompleteTask(DecodeResult progress, Map<String, Object> additionalParams) {
			this.progress = progress;
			this.additionalParams.putAll(additionalParams);
		}

		@Override
		public void run() {
			int bodyBitLength = progress.getBodyBitLength();
			int packetDataBitLength = progress.getPacketDataBitLength();
			int packetDivisionSize = progress.getPacketDivisionSize();
			String id = progress.getId();

			Logger.log(LogLevel.DEBUG, TAG, "onUpdateDecodeProgress Decode Complete! [BodyBitLength=%d, ID=%s]", bodyBitLength, id);

			if (additionalParams != null) {
				// The decoded ID goes into the map, which is passed to the converter and then to
				// dispatchToService.
				additionalParams.put("ID", id);
				Logger.log(LogLevel.DEBUG, TAG, "onUpdateDecodeProgress [Additional Params=%s]", additionalParams.toString());
			}

			List<ConvertResult> results;
			try {
				// The converter turns the body bit length, packet data bit length and packet
				// division size into zero or more results.
				results = converter.decodeResults(bodyBitLength, packetDataBitLength, packetDivisionSize,
						additionalParams);
			} catch (ServiceException e) {
				// A ServiceException is mapped to its own result code and any other exception to
				// UnknownError; both end the decode through notifyResult.
				ConvertResultCode code = ConvertResultCode.fromException(e);
				notifyResult(code, null, null);
				return;
			} catch (Exception e) {
				Logger.error(TAG, e);
				notifyResult(ConvertResultCode.UnknownError, null, null);
				return;
			}

			// Null or empty results are reported as NoConvertResult, which also stops the decode.
			if (CollectionUtils.isEmpty(results)) {
				notifyResult(ConvertResultCode.NoConvertResult, null, null);
				return;
			}

			// One result goes straight to linkListener; several open a LinkSelector dialog, which
			// calls linkListener with the user's choice.
			if (results.size() == 1) {
				linkListener.onConvertResult(results.get(0), additionalParams);
			} else {
				Activity activity = (Activity)textureView.getContext();
				LinkSelector selector = new LinkSelector(activity, results, additionalParams, linkListener);
				showDialog(activity, selector);
			}
		}

	}

	private void tearDownScanner() {
		if (scanner != null) {
			scanner.tearDownDecode();
		}
		scanner = null;
	}

	/**
	 * Builds the scanner for a new decode. The core module driver, decode settings and LightID
	 * branch all use the decodeType field set by startPreview; the decodeType parameter is only
	 * passed to getScanner.
	 */
	private DecodeScanner createScanner(ScanMode scanMode, Context context, RectF area, DecodeType decodeType,
										DecodeConfiguration conf) {

		DecodeScanner scanner = DecodeScanner.getScanner(scanMode, decodeType, conf);
		scanner.setCoreModuleDriver(this.decodeType);
		ScanParams params = scanner.new ScanParams();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		params.height = textureView.getHeight();
		params.width = textureView.getWidth();
		params.area = area;
		params.density = metrics.density;
		// Takes the first entry of the second settings list and turns it into the brightness-mode
		// index passed to setupDecode.
		List<String> decodeSettings = CameraController.getDecodeSettings(context, this.decodeType).get(1);
		String encodedDecodeType = decodeSettings.get(0);
		int brightnessMode = CameraController.getDecodeIndex(textureView.getContext(), encodedDecodeType);

		if (this.decodeType.equals(DecodeType.LightID)) {
			if (cameraDriver.getParameters() != null) {
				cameraDriver.getParameters();
			}
			// A LightID scanner reads from the camera driver and uses the device skew stored when
			// the preview started.
			scanner.setupDecode(params, 1, brightnessMode, cameraDriver, skew, this);
		} else {
			// Integer.parseInt throws if the preview did not report FRAME_WIDTH or FRAME_HEIGHT.
			scanner.setupDecode(params, 1, brightnessMode,
					Integer.parseInt(frameParams.get("FRAME_WIDTH")),
					Integer.parseInt(frameParams.get("FRAME_HEIGHT")), this);
		}
		return scanner;
	}


	/**
	 * Blocks the caller, polling every 100 ms between steps. The loops end only when controller
	 * callbacks on other threads clear the flags. It waits for pending work, then stops AR, decode
	 * and the preview in turn.
	 */
	@Override
	public synchronized void stopAll() {
		if (textureView != null) {
			Activity activity = (Activity)textureView.getContext();
			dismissDialog(activity);
		}

		while (busy) {
			ThreadUtils.sleep(100);
		}

		while (arOperating) {
			ThreadUtils.sleep(100);
		}

		// AR is stopped only while the camera status reports ARProcessing; arStopping marks the
		// stop as internal.
		if (arListener != null && CameraStatus.ARProcessing.equals(getCameraStatus())) {
			arStopping = true;
			stopAR();
		}

		while (arOperating) {
			ThreadUtils.sleep(100);
		}

		while (busy) {
			ThreadUtils.sleep(100);
		}

		if (scanner != null) {
			// decodeStopping makes the stop internal, so the caller is not told about
			// DecodeAlreadyStopped.
			decodeStopping = true;
			stopDecode();
		}

		while (busy) {
			ThreadUtils.sleep(100);
		}

		// Set before stopPreview so that onPreviewStopped tells the caller the stop came from
		// stopAll.
		finishing = true;
		if (previewController != null) {
			stopPreview();
		}

		while (busy) {
			ThreadUtils.sleep(100);
		}
	}

	@Override
	public synchronized CameraError startAR(Context context, Authenticator authenticator, String routerId,
			OperationCallback operationCallback, ARCallback arCallback) {
		try {
			// Touching the AR listener interface class throws NoClassDefFoundError when the AR
			// library is not on the classpath.
			AREventListenerInterface.class.getClasses();
		} catch (NoClassDefFoundError e) {
			Logger.error(TAG, e);
			return CameraError.UnsupportedARProcessAPI;
		}

		// AR can start only after initAR has succeeded.
		if (!arAvailable) {
			return CameraError.ARViewIsNotAvailable;
		}

		if (arOperating) {
			return CameraError.OperatingOtherRequest;
		}

		if (decodeOperating) {
			return CameraError.OperatingOtherRequest;
		}

		// A specified router is started by the preview controller, so it needs a running preview.
		if (ARSupport.isSpecified(routerId) && previewController == null) {
			return CameraError.PreviewAlreadyStopped;
		}

		// Both flags stay set until one of the listener callbacks below runs.
		arOperating = true;
		arStarting = true;

		arListener = new ARListener() {

			@Override
			public void onArStopped(CameraError error) {
				if (CameraError.OK.equals(error)) {
					Logger.log(LogLevel.DEBUG, TAG, "Stop AR");
				} else {
					Logger.log(LogLevel.ERROR, TAG, "Fail to stop ar [ErrorCode=%s]", error);
				}
				arOperating = false;
				arStarting = false;
				// During an internal stop, an ARAlreadyStopped answer is swallowed; any other
				// result is passed on, with whether the stop was internal.
				if (arStopping && CameraError.ARAlreadyStopped.equals(error)) {
				} else {
					operationCallback.onStopped(error, arStopping);
				}
				arStopping = false;
			}

			@Override
			public void onArStarted(CameraError error) {
				if (CameraError.OK.equals(error)) {
					Logger.log(LogLevel.DEBUG, TAG, "Start AR");
					if (previewController != null) {
						previewController.setStatus(CameraStatus2.ARProcessing);
					}
				} else {
					Logger.log(LogLevel.ERROR, TAG, "Fail to start AR [ErrorCode=%s]", error);
				}
				arOperating = false;
				arStarting = false;
				operationCallback.onStarted(error);
			}

		};

		// An unspecified router is started by requesting license info from the web service with
		// the AR listener; a specified router is started by the preview controller.
		if (!ARSupport.isSpecified(routerId)) {
			if (arListener != null) {
				BaseWebService webService = BaseWebService.getInstance(textureView.getContext(), authenticator, dbHelper);
				webService.requestLicenseInfo(routerId, arListener);
			}
		} else {
			if (previewController != null && arListener != null) {
				previewController.startARProcessing(routerId, arListener);
			}
		}
		return CameraError.OK;
	}

	@Override
	public CameraError initAR(GLSurfaceView view, Context context) {

		try {
			ARSupport.setup(context, view, new AREventListenerInterface() {});

			arAvailable = true;
		} catch (NoClassDefFoundError e) {
			Logger.error(TAG, e);
			try {
				view.setZOrderOnTop(true);
				view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
				view.getHolder().setFormat(PixelFormat.TRANSPARENT);
				view.setRenderer(new GLSurfaceView.Renderer() {
					@Override
					public void onSurfaceCreated(GL10 gl, EGLConfig config) {
					}

					@Override
					public void onSurfaceChanged(GL10 gl, int width, int height) {
					}

					@Override
					public void onDrawFrame(GL10 gl) {
					}

				});
			} catch (IllegalStateException e1) {
				// GLSurfaceView throws IllegalStateException when a renderer is already set; here
				// that is only logged.
				Logger.error(TAG, e1);
			}
			return CameraError.UnsupportedARProcessAPI;
		}
		return CameraError.OK;
	}

	@Override
	public synchronized CameraError startPreview(TextureView textureView, final DecodeType decodeType,
			final OperationCallback operationCallback) {
		
		if (busy) {
			return CameraError.OperatingOtherRequest;
		}
		
		busy = true;
		this.textureView = textureView;

		this.decodeType = decodeType;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		DeviceRepository deviceRepository = new DeviceRepository(database);
		final CameraDriver driver;
		final long skewValue;
		final CameraController controller;
		try {
			if (this.decodeType.equals(DecodeType.LightID)) {
				// For LightID, the device settings for the running Android release give the camera
				// parameters, as a JSON string, and the skew.
				JSONObject deviceSetting = deviceRepository.getDeviceSettings(Build.VERSION.RELEASE);
				JSONObject cameraConfig = new JSONObject(deviceSetting.getString("cameraParameter"));
				driver = CameraDriver.create(cameraConfig, 1);
				skewValue = deviceSetting.getLong("skew");
			} else {
				driver = null;
				skewValue = 0L;
			}
			controller = CameraController.getController(this.textureView.getContext(), this.decodeType);
		} catch (JSONException e) {
			Logger.error(TAG, e);
			// A malformed or missing settings entry is rethrown as an unchecked exception.
			throw new RuntimeException(e);
		}
		PreviewListener previewListener = new PreviewListener() {

			@Override
			public void onPreviewStarted(CameraError error, Map<String, String> frameParams) {
				if (CameraError.OK.equals(error)) {
					Logger.log(LogLevel.DEBUG, TAG, "Start preview");
					if (IDConvertDataFlowController.this.decodeType.equals(DecodeType.LightID)) {
						cameraDriver = driver;
						skew = skewValue;
					} else {
						// putAll merges the frame parameters into the existing map instead of
						// replacing it.
						IDConvertDataFlowController.this.frameParams.putAll(frameParams);
					}
					previewController = controller;
				} else {
					Logger.log(LogLevel.ERROR, TAG, "Fail to start preview [ErrorCode=%s]", error);
				}
				busy = false;
				operationCallback.onStarted(error);
			}

			@Override
			public void onPreviewStopped(CameraError error) {
				if (CameraError.OK.equals(error)) {
					Logger.log(LogLevel.DEBUG, TAG, "Stop preview");
					previewController = null;
				} else {
					Logger.log(LogLevel.ERROR, TAG, "Fail to stop preview [ErrorCode=%s]", error);
				}
				// Cleared here because stopPreview sets arOperating together with busy.
				arOperating = false;
				busy = false;
				operationCallback.onStopped(error, finishing);
			}

		};

		controller.startPreview(1, driver, this.textureView, previewListener, null);
		return CameraError.OK;
	}

	@Override
	public synchronized CameraError startDecode(final ScanMode scanMode, RectF area, DecodeConfiguration configuration,
			OperationCallback operationCallback, DecodeListener decodeListener, Object obj,
			final ConvertResultListener resultListener) {
		
		Logger.log(LogLevel.DEBUG, TAG, "startDecode() called");

		if (busy) {
			return CameraError.OperatingOtherRequest;
		}

		if (arStarting) {
			return CameraError.OperatingOtherRequest;
		}

		if (previewController == null) {
			return CameraError.PreviewAlreadyStopped;
		}

		busy = true;
		decodeOperating = true;

		final DecodeScanner newScanner = createScanner(scanMode, textureView.getContext(), area, decodeType,
				configuration);

		final DecodeCallback decodeCallback = new DecodeCallback() {

			@Override
			public void onDecodeStarted(CameraError error) {
				if (CameraError.OK.equals(error)) {
					Logger.log(LogLevel.DEBUG, TAG, "Start decode");
					scanner = newScanner;
					setupDecodeSession(scanMode, decodeListener, resultListener);
				} else {
					Logger.log(LogLevel.ERROR, TAG, "Fail to start decode [ErrorCode=%s]", error);
				}
				busy = false;
				decodeOperating = false;
				operationCallback.onStarted(error);
				
				// For LightID, the listener is told about the Decoding phase as soon as the decode
				// starts.
				if (decodeType.equals(DecodeType.LightID)) {
					decodeListener.onDecodeStatusChanged(new DecodeStatus(DecodePhase.Decoding));
				}
			}

			@Override
			public void onDecodeStopped(CameraError error) {
				if (CameraError.OK.equals(error)) {
					Logger.log(LogLevel.DEBUG, TAG, "Stop decode");
					// After a confirmed stop, session resources and the scanner are released.
					releaseDecodeResources();
					tearDownScanner();
				} else {
					Logger.log(LogLevel.ERROR, TAG, "Fail to stop decode [ErrorCode=%s]", error);
				}
				busy = false;
				decodeOperating = false;
				// During an internal stop, a DecodeAlreadyStopped answer is swallowed; anything
				// else reaches the caller, together with whether the stop was internal.
				if (decodeStopping && CameraError.DecodeAlreadyStopped.equals(error)) {
				} else {
					operationCallback.onStopped(error, decodeStopping);
				}
				decodeStopping = false;
			}

		};

		if (previewController != null) {
			previewController.startDecodeWithConfig(decodeCallback, newScanner, configuration);
		}
		return CameraError.OK;
	}

	@Override
	public void startLinkConvert(final Activity activity, JSONArray settings, final ConvertResultListener listener) {
		DecodeTarget target = new DecodeTarget();
		target.setSessionId(authenticator.getSessionId());
		target.setTargetType(1);
		ConvertDispatcher dispatcher = ConvertDispatcher.create(authenticator, dbHelper, webService, ScanMode.LinkConvert);
		ConvertResult result = dispatcher.buildResult(target, settings);

		SelectionCallback selectionListener = new SelectionCallback() {
			@Override
			public void onSelect(DecodeTarget target, Map<String, Object> additionalParams, JSONObject selected) {
				if (target == null || selected == null) {
					return;
				}
				Logger.log(LogLevel.DEBUG, TAG, "Select link! [ServiceData=%s, LinkSetting=%s", target, selected);
				JSONArray links = new JSONArray().put(selected);
				listener.onResult(ConvertResultCode.OK, target, links);
			}
		};

		// Zero links give NoConvertResult together with the target, one link is selected directly,
		// and more open a ServiceSyncTask dialog.
		if (result.getLinks().length() == 0) {
			listener.onResult(ConvertResultCode.NoConvertResult, target, null);
		} else if (result.getLinks().length() == 1) {
			selectionListener.onSelect(result.getDecodeTarget(), null, result.getLinks().optJSONObject(0));
		} else {
			ServiceSyncTask task = new ServiceSyncTask(activity, result, null, selectionListener);
			showDialog(activity, task);
		}
	}

	@Override
	public boolean isDecodeSupported(Context context, DecodeType decodeType) {

		CameraController controller = CameraController.getController(context, decodeType);
		if (controller.hasHighResolutionCamera()) {
			return true;
		}
		return false;
	}

	@Override
	public CameraStatus getCameraStatus() {
		if (previewController == null) {
			return CameraStatus.Stopped;
		}

		if (CameraStatus2.NotInitialized.equals(previewController.getStatus())) {
			return CameraStatus.Stopped;
		}

		if (CameraStatus2.ARProcessing.equals(previewController.getStatus())) {
			return CameraStatus.ARProcessing;
		}

		if (scanner == null) {
			return CameraStatus.Previewing;
		}

		return CameraStatus.Decoding;
	}

	@Override
	public boolean checkInvalidDevice() {
		CoreModuleDriver coreModule = null;
		try {
			Constructor<IDCoreModuleDriver> constructor = IDCoreModuleDriver.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			coreModule = constructor.newInstance();
		} catch (Exception e) {
			Logger.error(TAG, e);
			return false;
		}
		return coreModule.isInvalidDevice();
	}

	@Override
	public void onChangePacketDetected(boolean changed) {
		if (decodeListener != null) {
			decodeListener.onChangePacketDetected(changed);
		}
	}

	@Override
	public void onDecodeFrame(DecodedFrame frame) {
		if (previewController != null) {
			previewController.setDecodeIso(frame.recommendedIso);
		}
	}

	@Override
	public void onDecodeStatusChanged(DecodeStatus status) {
		if (decodeListener != null) {
			Logger.log(LogLevel.DEBUG, TAG, "onDecodeStatusChanged() : " + status);
			decodeListener.onDecodeStatusChanged(status);
		}
	}

	@Override
	public void onUpdateDecodeProgress(DecodeProgress progress) {
		if (executor.isShutdown()) {
			return;
		}
		int percentage = progress.getProgress();
		int bodyBitLength = progress.getBodyBitLength();
		int packetDataBitLength = progress.getPacketDataBitLength();
		int packetDivisionSize = progress.getPacketDivisionSize();

		if (decodeListener != null) {
			decodeListener.onDecodeProgressChanged(percentage);
		}

		if (!progress.isComplete()) {
			Logger.log(LogLevel.DEBUG, TAG,
					"onUpdateDecodeProgress [Progress=%d, BodyBitLength=%d, PacketDataBitLength=%d, PacketDivisionSize=%d]",
					percentage, bodyBitLength, packetDataBitLength, packetDivisionSize);
			return;
		}

		// A complete progress is handled as a DecodeResult; a FrameIdProgress also marks the
		// decode as FrameID and carries its sub id.
		DecodeResult result = (DecodeResult) progress;

		String id = result.getId();

		Logger.log(LogLevel.DEBUG, TAG, "onUpdateDecodeProgress Decode Complete! [BodyBitLength=%d, ID=%s]", bodyBitLength, id);
		Map<String, Object> map = new HashMap<>();
		DecodeType decodeType = DecodeType.LightID;
		if (progress instanceof FrameIdProgress) {
			FrameIdProgress frameIdProgress = (FrameIdProgress) progress;
			String subId = frameIdProgress.getSubId();
			map.put("SUB_ID", subId);
			decodeType = DecodeType.FrameID;
		}
		map.put("decodeType", decodeType);

		executor.submit(new DecodeCompleteTask(result, map));
		// shutdown lets the submitted task run but rejects further tasks, so only one completion
		// is processed per executor.
		executor.shutdown();
	}

	@Override
	public synchronized CameraError stopPreview() {
		if (busy || arOperating) {
			return CameraError.OperatingOtherRequest;
		}

		if (previewController == null) {
			return CameraError.PreviewAlreadyStopped;
		}
		
		busy = true;
		arOperating = true;
		if (previewController != null) {
			previewController.stopPreview();
		}
		return CameraError.OK;
	}

	@Override
	public synchronized CameraError stopAR() {
		try {
			AREventListenerInterface.class.getClasses();
		} catch (NoClassDefFoundError e) {
			Logger.error(TAG, e);
			return CameraError.UnsupportedARProcessAPI;
		}

		// No listener means startAR never ran, and no preview controller means AR stopped with
		// the preview.
		if (arListener == null || previewController == null) {
			return CameraError.ARAlreadyStopped;
		}

		if (arOperating) {
			return CameraError.OperatingOtherRequest;
		}

		// Cleared by onArStopped when the controller confirms the stop.
		arOperating = true;

		if (previewController != null) {
			previewController.stopARProcessing();
		}
		return CameraError.OK;
	}

	@Override
	public synchronized CameraError stopDecode() {
		if (busy) {
			return CameraError.OperatingOtherRequest;
		}

		// No executor means setupDecodeSession never ran: no decode was started.
		if (executor == null) {
			return CameraError.DecodeAlreadyStopped;
		}

		busy = true;
		// Session resources are released before the controller is asked to stop, so progress
		// arriving meanwhile is ignored; onDecodeStopped clears busy.
		releaseDecodeResources();

		if (previewController != null) {
			previewController.stopDecode();
		}
		return CameraError.OK;
	}
}

/*
 * Gets camera calibration data for the device model and OS version. A stored entry younger than
 * one day is reused; otherwise fresh parameters come from the web service, with a local store as a
 * fallback. After a fresh fetch, execute starts an initialization decode that uses this object as
 * both decode callback and capture options. saveCalibration then stops decoding, waits for
 * onDecodeStopped and persists the data with the given skew. Results reach the caller only through
 * the ConvertCallback that execute stores, so execute must run first.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseWebService;
import com.zennolor.lightid.sdk.embedded.ConvertTask;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver.CameraDriver;

import logging.Logger;
import calibration.CalibrationStore;
import repository.ActivationRepository;
import repository.DeviceRepository;
import util.DateUtils;
import time.DateTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャリブレーション値を取得・保存する簡易キャリブレーター
 * 保存済みの値が1日以内のものであればそのまま利用する
 */
public final class FixedCalibrator extends ConvertTask implements CameraController.DecodeCallback, CameraController.CaptureOptions {
    private final static String TAG = ActivationRepository.class.getSimpleName();
    private ConvertCallback listener;

    private JSONObject calibrationData;
    /**
     * Created in execute. It is also the monitor that saveCalibration waits on and onDecodeStopped
     * notifies.
     */
    private CameraController decodeController;


    @Keep
    protected FixedCalibrator(Authenticator authenticator, ControllerConfig config, SDKMode sdkMode) {
        super(authenticator, config, sdkMode);
        this.listener = null;
        this.calibrationData = null;
        this.decodeController = null;
    }

    /**
     * A ServiceException is only logged, so the local store can still be tried; any other
     * exception ends with UnknownError. Data without a "BACK" object counts as missing and gives
     * RequiredCalibration. The field is replaced only on OK.
     */
    private ConvertResult fetchCalibration(Context context, String model, String osVersion, boolean existCalibration) {

        JSONObject calibrationData = null;
        try {
            final BaseWebService webService = BaseWebService.getInstance(context, authenticator, dbHelper);
            calibrationData = webService.requestCameraParameters(model, osVersion);
        } catch (BaseWebService.ServiceException e) {
            Logger.logException(TAG, e);
        } catch (Exception e) {
            Logger.logException(TAG, e);
            return ConvertResult.UnknownError;
        }

        // 保存済みのキャリブレーションがない場合のみローカルから読み込む
        if (!existCalibration && calibrationData == null) {
            calibrationData = new CalibrationStore(context).load(model, osVersion);
        }
        if (calibrationData == null || !calibrationData.has("BACK")) {
            return ConvertResult.RequiredCalibration;
        }

        this.calibrationData = calibrationData;
        return ConvertResult.OK;
    }

    @Override
    public void onDecodeStarted(final CameraController.CameraError errorCode) {
        if (!CameraController.CameraError.OK.equals(errorCode)) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Fail to startDecodeForInitialization [errorCode=%s]", errorCode);
            // A failed start ends the flow with FailToGetSkew. A successful start reports nothing,
            // since success is reported later from saveCalibration.
            listener.onResult(ConvertResult.FailToGetSkew);
        } else {
            Logger.log(Logger.LogLevel.DEBUG, TAG, "startDecodeForInitialization");
        }
    }

    @Override
    public void onDecodeStopped(CameraController.CameraError errorCode) {
        // Notifying before the error check releases saveCalibration's wait even when stopping
        // failed.
        synchronized (decodeController) {
            decodeController.notify();
        }
        if (!CameraController.CameraError.OK.equals(errorCode)) {
            Logger.log(Logger.LogLevel.ERROR, TAG, "Fail to stopDecodeForInitialization [ErrorCode=%s]", errorCode);
        } else {
            Logger.log(Logger.LogLevel.DEBUG, TAG, "stopDecodeForInitialization");
        }
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public void saveCalibration(long skew) {
        decodeController.stopDecodeForInitialization();

        // Waits at most 1000 ms. If the notify came before this block was entered, the wait simply
        // runs out and the save proceeds.
        synchronized (decodeController) {
            try {
                decodeController.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        JSONObject cameraBackProperty = calibrationData.optJSONObject("BACK");
        // Only the exact string "REPEATING_BURST" in the back camera's CAPTURE_METHOD sets
        // repeating; a missing or different value gives false.
        final boolean repeating = "REPEATING_BURST".equals(cameraBackProperty.optString("CAPTURE_METHOD"));

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // commitTransaction is reached only if the save returns normally, and endTransaction runs
        // in finally either way.
        try {
            DeviceRepository deviceRepository = new DeviceRepository(database);
            deviceRepository.saveCalibration(Build.VERSION.RELEASE, calibrationData, repeating, skew);
            dbHelper.commitTransaction(database);
        } finally {
            dbHelper.endTransaction(database);
        }

        listener.onResult(ConvertResult.OK);
    }

    @Override
    public void execute(Context context, ConvertCallback listener) {
        this.listener = listener;

        final Date now = DateUtils.now();
        final String osVersion = Build.VERSION.RELEASE;
        boolean existCalibration = false;

        final SQLiteDatabase rdb = dbHelper.getReadableDatabase();
        DeviceRepository deviceRepository = new DeviceRepository(rdb);
        JSONObject calibrationData = null;
        calibrationData = deviceRepository.getCalibration(osVersion);
        // Reuse rule: for an entry created at 10:00, a run at 09:59 the next day returns OK at
        // once without using the camera, while a run at 10:00 or later refetches.
        if (calibrationData != null) {
            final String createDate = calibrationData.optString("createDate");
            existCalibration = true;
            final Date calibratedDate = DateUtils.parse(createDate);
            if (now.getTime() < DateTimeUtils.addSeconds(calibratedDate, (24 * 60 * 60)).getTime()) {
                listener.onResult(ConvertResult.OK);
                return;
            }
        }

        ConvertResult status = fetchCalibration(context, Build.MODEL, osVersion, existCalibration);
        if (!ConvertResult.OK.equals(status)) {
            // With a stored entry present, a failed refresh is reported as OK, so the older data
            // stays in use.
            if (existCalibration) {
                status = ConvertResult.OK;
            }
            listener.onResult(status);
            return;
        }


        //----- 取得したキャリブレーション値でデコードを開始
        decodeController = CameraController.getController(context, DecodeType.LightID);
        try {
            decodeController.startDecodeForInitialization(1, CameraDriver.fromCalibration(this.calibrationData, 1), this, this);
        } catch (JSONException ex) {
            Logger.logException(TAG, ex);
            listener.onResult(ConvertResult.UnknownError);
        }
    }
}

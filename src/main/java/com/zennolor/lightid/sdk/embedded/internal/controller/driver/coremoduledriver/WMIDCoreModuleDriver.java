/*
 * Drives the WM native decoder through the same CoreModuleDriver contract. init only runs the
 * common setup and WMNativeCore.init and then reports success. decodeFrameAsync sends each frame
 * with a millisecond timestamp to setImage and turns the returned WMResult into progress
 * callbacks. destruct stops the executor, clears the queue and calls uninit. The native init and
 * uninit calls share CORE_MODULE_LOCK_OBJECT, and both libraries load when the class loads.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import android.graphics.RectF;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;

import java.util.regex.Pattern;

import logging.Logger;
import logging.Logger.LogLevel;

/**
 * WMデコーダーのコアモジュールインタフェース<br>
 * コアモジュールとのJNI処理を行うためのインタフェースクラス。
 */
@Keep
public final class WMIDCoreModuleDriver extends CoreModuleDriver {

    /**
     * ログ出力用タグ<br>
     */
    private static final String TAG = "WMIDCoreModuleDriver";
    /**
     * デコード初期ステータス<br>
     */
    public static final int INITIAL_STATUS = 0x00;

    /**
     * デコーダーの初期化を行います。<br>
     * CoreModuleの初期化を行います。
     *
     * @param previewWidth             プレビュー幅。
     * @param previewHeight            プレビュー高さ。
     * @param decodeScope              デコード範囲。
     * @param decodeScopeScale         デコード範囲のスケール。
     * @param decodeScopeFlipped       デコード範囲の反転。
     * @param cameraType               カメラID。
     * @param previewRotation          プレビュー画像の回転。
     * @param calc_region_server_model APモデル名。
     * @param captureWidth             カメラキャプチャー画像幅。
     * @param captureHeight            カメラキャプチャー画像高さ。
     * @param decodeParamBase64        デコード用パラメーター。
     * @param iso                      ISO感度
     * @param progressListener         CoreModuleからの状態変化通知を受け取るリスナー。
     *
     * @return InitStatus 初期化ステータス。
     */
    @Override
    public InitStatus init(int previewWidth,
                           int previewHeight,
                           RectF decodeScope,
                           float decodeScopeScale,
                           boolean decodeScopeFlipped,
                           int cameraType,
                           int previewRotation,
                           String calc_region_server_model,
                           int captureWidth,
                           int captureHeight,
                           String decodeParamBase64,
                           float iso,
                           CoreModuleListener progressListener) {

        // コアモジュールの初期化
        super.commonInitialization(cameraType, captureWidth, captureHeight, progressListener);
        // The preview size, scope, rotation, model name, decode parameter and ISO arguments are
        // not used, and success is returned without checking anything.
        synchronized (CORE_MODULE_LOCK_OBJECT) {
            WMNativeCore.init();
        }

        this.mIsDecoderInitialized = true;
        this.mLastProgress = 0;

        return InitStatus.SucceedToSetup;
    }

    /**
     * デコーダーの終了処理を行います。<br>
     * デコーダーの終了処理に必要なthreadの終了・及びCoreModuleの終了を行います。
     */
    @Override
    public void destruct() {
        // Follows the same order as the other driver: stop the executor, drop queued frames, then
        // uninit the core and clear the listener and flag under the core lock.
        synchronized (EXECUTOR_LOCK_OBJECT) {
            if (mDecodeExecutor != null) {
                // スレッドが存在している
                Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "Shutdown DecodeExecutor");
                mDecodeExecutor.shutdownNow();
                mDecodeExecutor = null;
            }
        }

        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            // キューの解放
            mDecodeImageInfoQueue.clear();
        }

        synchronized (CORE_MODULE_LOCK_OBJECT) {
            // コアモジュールの解除
            WMNativeCore.uninit();
            mDecodeProgressListener = null;
            mIsDecoderInitialized = false;
        }

        this.mLastProgress = 0;
    }

    /**
     * No device check is made, so every device is accepted.
     */
    @Override
    public boolean isInvalidDevice() {
        return false;
    }

    @Override
    protected void decodeFrameAsync(CameraController.ImageFrame imageFrame) {
        Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Enter.");

        // Read once: destruct on another thread may clear the field between a check and a call.
        CoreModuleListener listener = mDecodeProgressListener;
        // Each frame goes to the native core with the frame size and the current time in
        // milliseconds.
        WMResult wmResult = WMNativeCore.setImage(imageFrame.data, mFrameWidth, mFrameHeight, System.currentTimeMillis());

        FrameIdProgress frameIdProgress = null;
        // A null result or a protocol other than 0 ends the frame without any notification.
        if (wmResult == null) {
            Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "result = null.");
            return;
        } else if (wmResult.protocol != 0) {
            Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Invalid Protocol. ");
            return;
        }

        // The fraction is scaled and truncated, so 0.567 becomes 56.
        int progress = (int) (wmResult.progress * 100);
        boolean extPacket = ((wmResult.status & 1) != 0);
        if(progress != 100 && mLastProgress == progress) {
            // 前回の値から変化がない場合は現在のステータスを反映しない(丸め処理済なので小数点以下の変化が反映されていない)
            extPacket = false;
        }
        // Bit 0x4 marks a received ID and is reported even when progress has not changed.
        boolean isId = ((wmResult.status & 4) != 0);

        // Without a listener nothing is reported and mLastProgress stays unchanged.
        if (listener != null && (extPacket || isId)) {
            Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Packet Detected. Progress:" + progress);
            mLastProgress = progress;
            if (isId) {
                Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "ID Received. ID:" + wmResult.id);
                // Leading zeros are stripped from the ID, so 000123 becomes 123 and 0000 becomes
                // the empty string; mLastProgress is then pinned at 100.
                wmResult.id = Pattern.compile("^0+").matcher(wmResult.id).replaceFirst("");
                mLastProgress = 100;
            }
            Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- WMIDCoreModuleDriver#decodeFrameAsync", "Notify onUpdateDecodeProgress. ");
            frameIdProgress = new FrameIdProgress(wmResult);
            listener.onUpdateDecodeProgress(frameIdProgress);
        }
    }

    /**
     * ロードライブラリ
     */
    static {
        // opencv_java3 is loaded before WMDecoder, with no API level check.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("WMDecoder");
    }
}

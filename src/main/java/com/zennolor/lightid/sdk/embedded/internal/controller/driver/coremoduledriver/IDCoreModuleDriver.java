/*
 * Wraps a native LightID decoder through JNI. init decrypts the decode parameter with a key and IV
 * fetched from native code, resets and initializes the native core (optionally limited to a pixel
 * region) and maps its return code to an InitStatus. decodeFrameAsync passes each frame to
 * ndecodeFrame, computes a recommended ISO, and turns bits of the result status into
 * packet-detection and progress callbacks. destruct stops the executor, drops queued frames and
 * tears down the core. Every native init, decode and destruct call that touches decoder state runs
 * under decoderLock, and the native libraries are loaded only on API level 21 or later.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

import android.graphics.RectF;
import android.os.Build;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;

import logging.Logger;
import logging.Logger.LogLevel;

import util.CryptoUtil;
import util.CryptoUtil.CryptoKey;

/**
 * LightIDDecoder SDKのコアモジュールインタフェース<br>
 * コアモジュールとのJNI処理を行うためのインタフェースクラス。
 */
public class IDCoreModuleDriver extends CoreModuleDriver {

    /**
     * ログ出力用タグ<br>
     */
    private static final String TAG = "IDCoreModuleDriver";

    /**
     * LightIDデコード初期ステータス<br>
     */
    public static final int INITIAL_STATUS = 0x00;

    /**
     * CoreModule用ロックオブジェクト<br>
     */
    protected final Object decoderLock = new Object();

    /**
     * CoreModuleDecodeResultInfo<br>
     * JNIと構造体でやり取りするためにCoreModuleに合わせたクラス。
     */
    @Keep
    protected class IDCoreModuleDecodeResultInfo {
        /**
         * Filled by the native ndecodeFrame. decodeFrameAsync treats bit 0x1 as packet detected
         * and 0x4 as the ID bit, and a set 0x100 blocks progress reporting.
         */
        long decodeStatus;
        String id;
        /**
         * Reported only from 10 upward; 100 is always reported, while other values are reported
         * only when they differ from mLastProgress.
         */
        int progress;
        int packetDivisionSize;
        int packetDatapartLength;
    }

    /**
     * コンストラクタ<br>
     */
    protected IDCoreModuleDriver() {
    }

    /**
     * デコーダーの初期化を行います。<br>
     * CoreModuleの初期化を行います。
     *
     * @param previewWidth             プレビュー幅。
     * @param previewHeight            プレビュー高さ。
     * @param decodeScope              LightIDプロトコルのデコード範囲。
     * @param decodeScopeScale         デコード範囲のスケール。
     * @param decodeScopeFlipped       デコード範囲の反転。
     * @param cameraType               カメラID。
     * @param previewRotation          プレビュー画像の回転方向。
     * @param calc_region_server_model APモデル名。
     * @param captureWidth             カメラキャプチャー画像幅。
     * @param captureHeight            カメラキャプチャー画像高さ。
     * @param decodeParamBase64        LightIDプロトコルのデコード用パラメーター。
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

        // Runs before the scope mapping, which reads mFrameWidth and mFrameHeight.
        super.commonInitialization(cameraType, captureWidth, captureHeight, progressListener);

        // Without a decode scope the pixel scope is null and ninit is used with no region. With a
        // scope, the preview-space rectangle is mapped to frame pixels and passed to
        // ninitWithSetRegion.
        if (decodeScope != null) {
            this.mPixelDecodeScope = getPixelDecodeScope(previewWidth, previewHeight, decodeScope, decodeScopeScale, mFrameWidth, mFrameHeight, previewRotation, decodeScopeFlipped);
        } else {
            this.mPixelDecodeScope = null;
        }

        // ngetHKI fills both slots of this two-element array. Slot 1 goes first and slot 0 second
        // into CryptoKey, which decrypts the Base64 parameter into the bytes passed to the native
        // init.
        String[] encryptionKeyAndIv = new String[2];
        ngetHKI(encryptionKeyAndIv);
        CryptoKey tcKey = new CryptoKey(encryptionKeyAndIv[1], encryptionKeyAndIv[0]);
        byte[] paramTcBin = CryptoUtil.decryptBytes(tcKey, decodeParamBase64);

        synchronized (decoderLock) {
            // ndestruct runs first inside the same lock that decoding uses, so a frame already
            // being decoded finishes before the core is reset.
            ndestruct();

            int decoderReturnCode;
            if (this.mPixelDecodeScope == null) {
                decoderReturnCode = ninit(0, mCameraFacing, 0, calc_region_server_model, paramTcBin, paramTcBin.length, iso, mFrameWidth, mFrameHeight);
            } else {
                decoderReturnCode = ninitWithSetRegion(0, mCameraFacing, 0, calc_region_server_model, paramTcBin, paramTcBin.length, iso, mFrameWidth, mFrameHeight,
                        this.mPixelDecodeScope.left, this.mPixelDecodeScope.top, this.mPixelDecodeScope.width(), this.mPixelDecodeScope.height());
            }
            // -128 is checked before the switch and maps to DetectInvalidDevice. Only code 0 sets
            // mIsDecoderInitialized; 1 gives JNIError, and 3 or any other code gives
            // WrongParameter.
            if(decoderReturnCode == -128)
            {
                return InitStatus.DetectInvalidDevice;
            }
            switch(decoderReturnCode)
            {
                case 0:
                    mIsDecoderInitialized = true;
                    return InitStatus.SucceedToSetup;
                case 1:
                    return InitStatus.JNIError;
                case 3:
                    return InitStatus.WrongParameter;
                default:
                    return InitStatus.WrongParameter;
            }
        }
    }

    /**
     * デコーダーの終了処理を行います。<br>
     * デコーダーの終了処理に必要なthreadの終了・及びCoreModuleの終了を行います。
     */
    @Override
    public void destruct() {

        // The executor is stopped first, then queued frames are dropped, then the native core is
        // destroyed under decoderLock, which waits for any ndecodeFrame call already inside the
        // lock.
        synchronized (EXECUTOR_LOCK_OBJECT) {
            if (mDecodeExecutor != null) {
                Logger.log(LogLevel.DEBUG, TAG + "<DecodeDebug>- IDCoreModuleDriver#decodeFrame(HandlerThread)", "Shutdown DecodeExecutor");
                mDecodeExecutor.shutdownNow();
                mDecodeExecutor = null;
            }
        }
        synchronized (IMAGE_QUEUE_LOCK_OBJECT) {
            mDecodeImageInfoQueue.clear();
        }
        synchronized (decoderLock) {
            ndestruct();
            // The listener and flag are cleared under the same lock, so a decodeFrameAsync that
            // enters afterwards sees the flag false and returns.
            mDecodeProgressListener = null;
            mIsDecoderInitialized = false;
        }

        // Resetting to 0 lets the first progress value after the next init be reported even if it
        // equals the last value seen.
        mLastProgress = 0;
    }

    /**
     * デバイスが無効であるか否かを返します。<br>
     * ダミーデータを用意しデコードを行い無効なデバイスならTRUE、それ以外はFLASEを返します。
     *
     * @return true: 無効なデバイス、false:それ以外のデバイス。
     */
    @Override
    public boolean isInvalidDevice() {

        // Runs a trial init with a fixed encrypted parameter and fixed dummy settings; the device
        // counts as invalid only when ninit returns -128.
        String[] encryptionKeyAndIv = new String[2];
        ngetHKI(encryptionKeyAndIv);
        CryptoKey tcKey = new CryptoKey(encryptionKeyAndIv[1], encryptionKeyAndIv[0]);
        byte[] paramTcBin = CryptoUtil.decryptBytes(tcKey, "tu3VscysKhQpCGNnP+MiewRd0DHxNvojQwcXiTT+R7w=");

        synchronized (decoderLock) {
            // This destroys any decoder set up by init and leaves the core in the dummy state,
            // without changing mIsDecoderInitialized, so init must run again before decoding.
            ndestruct();
            int decoderReturnCode = ninit(0, 1, 0, "DummyModel", paramTcBin, paramTcBin.length, 0.0f, 1280, 720);
            return decoderReturnCode == -128;
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void commonInitialization(int cameraType, int width, int height, CoreModuleListener progressListener) {
        super.commonInitialization(cameraType, width, height, progressListener);
    }

    /**
     * 画像バッファをデコード用に変換し、ISO感度も計算します。
     * @param imageFrame 画像データ
     */
    @Override
    protected void decodeFrameAsync(CameraController.ImageFrame imageFrame) {

        // info is handed to ndecodeFrame, which fills its fields.
        IDCoreModuleDecodeResultInfo info = new IDCoreModuleDecodeResultInfo();
        byte[] data = imageFrame.data;
        int iso = imageFrame.iso;
        int pixelDecodeScopeX = imageFrame.scopeX;
        int pixelDecodeScopeY = imageFrame.scopeY;
        int pixelDecodeScopeWidth = imageFrame.scopeWidth;
        int pixelDecodeScopeHeight = imageFrame.scopeHeight;
        int decodeScopeFlipped = imageFrame.decodeScopeFlipped;

        logData = new float[30];

        // Checked under the same lock destruct uses, so ndecodeFrame never runs on a torn-down
        // core. The listener is read under it too, as destruct clears the field once the lock is
        // free.
        CoreModuleListener listener;
        synchronized (decoderLock) {
            if (!mIsDecoderInitialized) {
                // システムが解除されていれば即リターン
                return;
            }
            ndecodeFrame(data, iso, info, pixelDecodeScopeX, pixelDecodeScopeY, pixelDecodeScopeWidth, pixelDecodeScopeHeight, decodeScopeFlipped);
            listener = mDecodeProgressListener;
        }
        DecodedFrame decodedFrame = new DecodedFrame();

        // The recommended ISO is computed from the same frame outside decoderLock and delivered to
        // the listener through the decoded frame.
        decodedFrame.recommendedIso = (int) ncalcRecommendedISO(data, mFrameWidth, mFrameHeight, iso);

        Logger.log(LogLevel.DEBUG, TAG, "ID:%s, Progress:%d, Status:%x", info.id, info.progress, info.decodeStatus);

        if (listener != null) {
            listener.onDecodeFrame(decodedFrame);
        }

        // Bit 0x1 drives packet detection, bits 0x1 or 0x4 allow progress reporting, and 0x100
        // suppresses it.
        boolean criticalBit = (info.decodeStatus & 1L) != 0;
        boolean idBit = (info.decodeStatus & 4L) != 0;
        boolean invalidAckNg = (info.decodeStatus & 0x100L) != 0;

        //----packet detected on Preview----
        if (criticalBit) {
            if (!mLastPacketDetected && listener != null) {
                listener.onChangePacketDetected(true);
                mLastPacketDetected = true;
            }
            mLastTimeMillis = System.currentTimeMillis();
        } else if (mLastPacketDetected && System.currentTimeMillis() - mLastTimeMillis > 300) {
            if (listener != null) {
                listener.onChangePacketDetected(false);
                mLastPacketDetected = false;
            }
        }
        // Progress is reported only when bit 0x1 or 0x4 is set and 0x100 is clear, at 10 or above,
        // and when it is either 100 or different from the last value. Example: 5, 40, 40, 55, 100,
        // 100 reports 40, 55, 100, 100. mLastProgress is updated even without a listener.
        if ((criticalBit || idBit) && !invalidAckNg) {
            if (info.progress >= 10) {
                if (info.progress == 100 || mLastProgress != info.progress) {
                    DecodeResult resultInfo = new DecodeResult(info);
                    if (listener != null) {
                        listener.onUpdateDecodeProgress(resultInfo);
                    }
                    mLastProgress = info.progress;
                }
            }
        }
    }

    /**
     * タイムスタンプ対して記録を行う。
     *
     * @param timestamp : timestamp
     */
    @Keep
    public void setDecodeTime(long timestamp, long status, int progress) {
        // Passed straight to the native core without taking decoderLock.
        nsetDECtime(timestamp, status, progress);
    }

    /**
     * Core側のログを保存開始する
     *
     * @param logDir : ログ保存フォルダ
     */
    @Keep
    protected void startLogging(String logDir) {
        nstartLogging(logDir);
    }

    /**
     * Core側のログを保存終了する
     */
    @Keep
    protected void stopLogging() {
        nstopLogging();
    }

    /**
     * HKI(プロトコルキー)を取得します。<br>
     *
     * @param encryptionKeyAndIv プロトコルキー設定(サイズ2の配列を渡すこと)。
     */
    private static native void ngetHKI(String[] encryptionKeyAndIv);

    /**
     * デコード範囲を指定してデコード処理のセットアップを実行します。
     *
     * @param decompressLUTEnable       更新LUT利用可否。
     * @param cameraType                カメラID。
     * @param previewRotation           プレビュー画像の回転。
     * @param calc_region_server_model  APモデル名。
     * @param decodeParamBase64         LightIDプロトコルのデコード用パラメーター。
     * @param decodeParamBase64Size     パラメーターの長さ。
     * @param iso                       ISO感度
     * @param captureWidth              カメラキャプチャー画像幅。
     * @param captureHeight             カメラキャプチャー画像高さ。
     * @param scopeX                    LightIDプロトコルのデコード範囲設定X座標。
     * @param scopeY                    LightIDプロトコルのデコード範囲設定Y座標。
     * @param scopeWidth                LightIDプロトコルのデコード範囲設定幅。
     * @param scopeHeight               LightIDプロトコルのデコード範囲設定高さ。
     */
    private static native int ninitWithSetRegion(
            int decompressLUTEnable,
            int cameraType,
            int previewRotation,
            String calc_region_server_model,
            byte[] decodeParamBase64,
            int decodeParamBase64Size,
            float iso,
            int captureWidth,
            int captureHeight,
            int scopeX,
            int scopeY,
            int scopeWidth,
            int scopeHeight);

    /**
     * LightIDが求めているISO感度を計測します。
     *
     * @param yuvFrame NV21フォーマットのYUVフレームをバイト配列で設定します。
     * @param width    yuvFrameの幅を設定します。
     * @param height   yuvFrameの高さを設定します。
     *
     * @return float ISO感度。
     */
    private static native float ncalcRecommendedISO(byte[] yuvFrame, int width, int height, float iso);

    /**
     * NV21フォーマット(YYYYYYYY UV)のフレームをデコードします。
     *
     * @param yuvFrame       NV21フォーマットのYUVフレームをバイト配列で設定します。
     * @param iso            ISO感度を設定します。
     * @param set_result     結果を示す構造体のJavaクラスを渡します。
     * @param pixelStartX    取得する矩形の開始Xを設定します。
     * @param pixelStartY    取得する矩形の開始Yを設定します。
     * @param pixelWidth     取得する矩形の幅を設定します。
     * @param pixelHeight    取得する矩形の高さを設定します。
     * @param pixelHeightMax 最大デコード範囲の幅を設定します。
     */
    private native void ndecodeFrame(byte[] yuvFrame, float iso, IDCoreModuleDecodeResultInfo set_result, int pixelStartX, int pixelStartY, int pixelWidth, int pixelHeight, int pixelHeightMax);

    /**
     * デコード処理の終了を実行します。
     */
    private static native void ndestruct();

    /**
     * デコード処理のセットアップを実行します。
     *
     * @param decompressLUTEnable       更新LUT利用可否。
     * @param cameraType                カメラID。
     * @param previewRotation           プレビュー画像の回転。
     * @param calc_region_server_model  APモデル名。
     * @param decodeParamBase64         LightIDプロトコルのデコード用パラメーター。
     * @param decodeParamBase64Size     パラメーターの長さ。
     * @param iso                       ISO感度
     * @param captureWidth              カメラキャプチャー画像幅。
     * @param captureHeight             カメラキャプチャー画像高さ。
     */
    private static native int ninit(
            int decompressLUTEnable,
            int cameraType,
            int previewRotation,
            String calc_region_server_model,
            byte[] decodeParamBase64,
            int decodeParamBase64Size,
            float iso,
            int captureWidth,
            int captureHeight);

    /**
     * 現在のデコードフレームのタイムスタンプ・デコード状態・進捗状況をセットします。
     *
     * @param timestamp タイムスタンプ。
     * @param status    デコード状態。
     * @param progress  進捗率。
     */
    private static native void nsetDECtime(long timestamp, long status, int progress);

    /**
     * デコード中のログファイル保存を開始します。
     *
     * @param logDir ログファイル保存フォルダパス。
     */
    private static native void nstartLogging(String logDir);

    /**
     * デコード中のログファイル保存を終了します。
     */
    private static native void nstopLogging();

    /**
     * ロードライブラリ
     */
    static {
        // Both core libraries load only on API level 21 (LOLLIPOP) or later; on older releases
        // nothing is loaded, and any native method here throws UnsatisfiedLinkError when called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            System.loadLibrary("L13TvNCore");
            System.loadLibrary("LightIDCoreModuleInterface");
        }
    }
}

package com.zennolor.lightid.sdk.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.Keep;

import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.listener.AREventListener;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.util.List;

/**
 * LightID SDK ライブラリのクラス
 */
public class SDKManager extends SDKCore {

    /**
     * LightID SDKのバージョン
     */
    @Keep
    public static final String SDK_VERSION = "1.0.1";

    /**
     * LightID APP IDとAPP Keyを指定してSDKManagerを生成する
     *
     * @param context   Context
     * @param appId     LightID APP ID
     * @param appKey    LightID APP Key
     */
    @Keep
    public SDKManager(final Context context, String appId, String appKey) {
        // Every member of this class forwards unchanged to SDKCore. @Keep stops code shrinking
        // from removing or renaming these public entry points.
        super(context, appId, appKey);
    }

    /**
     * Activity 再開処理
     *
     * @param errorInfo        ErrorInfo
     * @param activity         Activity
     * @param intent           Intent
     * @param sdkEventListener SDKEventListener
     */
    @Keep
    @Override
    public void resumeSDKAsync(ErrorInfo errorInfo, Activity activity, Intent intent, final SDKEventListener sdkEventListener) {
        super.resumeSDKAsync(errorInfo, activity, intent, sdkEventListener);
    }

    /**
     * Activity 中断処理
     *
     * @param errorInfo     ErrorInfo
     * @param context       Context
     */
    @Keep
    @Override
    public void pauseSDK(ErrorInfo errorInfo, Context context) {
        super.pauseSDK(errorInfo, context);
    }

    /**
     * LightID SDKリソース開放 処理
     *
     * @param errorInfo ErrorInfo
     */
    @Keep
    @Override
    public void destroySDK(ErrorInfo errorInfo) {
        super.destroySDK(errorInfo);
    }

    @Keep
    @Override
    public SDKInfo getSDKInfo(ErrorInfo errorInfo) {
        return super.getSDKInfo(errorInfo);
    }

    /**
     * 非同期でプレビューを開始する
     *
     * @param errorInfo ErrorInfo
     * @param textureview プレビューを表示するTextureView
     * @param previewEventListener PreviewEventListener
     */
    @Keep
    @Override
    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureview, PreviewEventListener previewEventListener) {
        super.startPreviewAsync(errorInfo, textureview, previewEventListener);
    }

    /**
     * DefaultTargetViewを指定して非同期でプレビューを開始する
     *
     * @param errorInfo ErrorInfo
     * @param textureView プレビューを表示するTextureView
     * @param previewEventListener PreviewEventListener
     * @param defaultTargetView 使用するDefaultTargetView
     */
    @Keep
    @Override
    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener, DefaultTargetView defaultTargetView) {
        // This overload also passes the DefaultTargetView that receives target and status updates
        // during preview.
        super.startPreviewAsync(errorInfo, textureView, previewEventListener, defaultTargetView);
    }

    /**
     * 描画するViewのリストを指定して非同期でプレビューを開始する
     */
    @Keep
    @Override
    public void startPreviewAsync(ErrorInfo errorInfo, TextureView textureView, PreviewEventListener previewEventListener, List<View> toDraws) {
        // This overload passes a list of views to draw during preview, instead of a single
        // DefaultTargetView.
        super.startPreviewAsync(errorInfo, textureView, previewEventListener, toDraws);
    }

    @Keep
    @Override
    public void stopPreviewAsync(ErrorInfo errorInfo) {
        super.stopPreviewAsync(errorInfo);
    }

    /**
     * 非同期デコードを開始する。
     *
     * @param errorInfo ErrorInfo
     * @param scanMode デコードモードの指定
     * @param decodeEventListener DecodeEventListener
     * @param decodeArea デコード領域
     */
    @Keep
    @Override
    public void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener, RectF decodeArea) {
        super.startDecodeAsync(errorInfo, scanMode, decodeEventListener, decodeArea);
    }

    /**
     * 非同期デコードを開始する。(デコード設定付き)
     *
     * @param errorInfo ErrorInfo
     * @param scanMode デコードモードの指定
     * @param decodeEventListener DecodeEventListener
     * @param decodeArea デコード領域
     * @param decodeConfiguration LightID デコード設定
     */
    @Keep
    @Override
    public void startDecodeAsync(ErrorInfo errorInfo, ScanMode scanMode, DecodeEventListener decodeEventListener, RectF decodeArea, DecodeConfiguration decodeConfiguration) {
        // This is the same as the four-argument startDecodeAsync, with a decode configuration
        // added.
        super.startDecodeAsync(errorInfo, scanMode, decodeEventListener, decodeArea, decodeConfiguration);
    }

    /**
     * 非同期デコードを停止する
     *
     * @param errorInfo ErrorInfo
     */
    @Keep
    @Override
    public void stopDecodeAsync(ErrorInfo errorInfo) {
        super.stopDecodeAsync(errorInfo);
    }

    /**
     * 非同期開始 AR
     *
     * @param errorInfo ErrorInfo
     */
    @Keep
    @Override
    public void startARAsync(ErrorInfo errorInfo, String data, AREventListener arEventListener) {
        super.startARAsync(errorInfo, data, arEventListener);
    }

    /**
     * 非同期停止AR
     *
     * @param errorInfo ErrorInfo
     */
    @Keep
    @Override
    public void stopARAsync(ErrorInfo errorInfo) {
        super.stopARAsync(errorInfo);
    }

    /**
     * 変換属性を保存します。
     *
     * @param errorInfo ErrorInfo
     */
    @Keep
    @Override
    public void saveConvertAttribute(ErrorInfo errorInfo, String data) {
        super.saveConvertAttribute(errorInfo, data);
    }

    /**
     * 言語属性を保存します。
     *
     * @param errorInfo ErrorInfo
     */
    @Keep
    @Override
    public void saveLanguageAttribute(ErrorInfo errorInfo, String data) {
        super.saveLanguageAttribute(errorInfo, data);
    }

    /**
     * 変換属性を取得します。
     *
     * @param errorInfo ErrorInfo
     * @return ConvertAttribute
     */
    @Keep
    @Override
    public String getConvertAttribute(ErrorInfo errorInfo) {
        return super.getConvertAttribute(errorInfo);
    }

    /**
     * 言語属性を取得します。
     *
     * @param errorInfo ErrorInfo
     * @return 言語
     */
    @Keep
    @Override
    public String getLanguageAttribute(ErrorInfo errorInfo) {
        return super.getLanguageAttribute(errorInfo);
    }

    @Keep
    @Override
    public void setARView(ErrorInfo errorInfo, GLSurfaceView glSurfaceView) {
        // The GLSurfaceView is handed to SDKCore and used for AR output.
        super.setARView(errorInfo, glSurfaceView);
    }
}

/*
 * A stub Authenticator for subclasses to extend: processIntent and getResultInfo both return null,
 * and the constructor only passes config and SDK mode to Authenticator.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.ControllerConfig;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

import decode.DecodeResult;

public abstract class DevelopAuthenticator extends Authenticator {

    /**
     * Authenticatorのコンストラクタ
     *
     * @param config  設定
     * @param sdkMode SDKの動作モード
     */
    @Keep
    protected DevelopAuthenticator(ControllerConfig config, SDKMode sdkMode) {
        super(config, sdkMode);
    }

    /**
     * 本人確認処理（常にnullを返す）
     * @param context コンテキスト
     * @param sdkLicense SDKライセンス
     * @param intent 呼び出し元のIntent
     * @return 本人確認結果
     */
    @Override
    public Authenticator.AuthResult processIntent(@NonNull Context context, @NonNull String sdkLicense, @Nullable Intent intent) {
        // Returns null rather than any AuthResult value such as OK, so code that branches on the
        // result must accept null when this authenticator is used.
        return null;
    }

    /**
     * 結果の取得（常にnullを返す）
     */
    @Override
    public @Nullable
    DecodeResult getResultInfo() {
        return null;
    }
}

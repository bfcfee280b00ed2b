package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * カメラの状態を表します。
 */
@Keep
public enum CameraStatus {
    /**
     * カメラが停止している状態です。
     */
    Stopped,
    /**
     * カメラがプレビュー表示している状態です。
     */
    Previewing,
    /**
     * カメラがデコードをしている状態です。
     */
    Decoding,
    /**
     * カメラがAR処理をしている状態です。
     */
    ARProcessing
}

package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * デコードステージを表します。
 */
@Keep
public enum DecodePhase {
    /**
     * カメラの駆動前です。
     */
    Stopped,
    /**
     * 本人確認用の画像が必要な状態です。
     */
    AuthenticationImageRequired,
    /**
     * 本人確認を実行中の状態です。
     */
    ExecutingAuthentication,
    /**
     * 本人確認に失敗した状態です。
     */
    AuthenticationFailed,
    /**
     * デコードができている状態です。
     */
    Decoding
}

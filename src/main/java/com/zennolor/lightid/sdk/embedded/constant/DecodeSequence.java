package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * デコードシーケンスを表します。
 */
@Keep
public enum DecodeSequence {
    /**
     * デコードのみを行うモードです。
     */
    DecodeOnly,

    /**
     * 認証後にデコードを行うモードです。
     */
    DecodeAfterAuthentication
}

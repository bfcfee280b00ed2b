/*
 * Lists the decode modes, each with a fixed integer code that getValue returns; the no-decode mode
 * uses 0 and the two decode modes use 1 and 2.
 */
package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * デコードタイプを表します。
 */
@Keep
public enum DecodeType {
    /**
     * LightIDのデコードモードです。
     */
    LightID(1),
    /**
     * FrameIDのデコードモードです。
     */
    FrameID(2),
    /**
     * デコードを実行しません。
     */
    None(0);

    private final int mValue;

    DecodeType(int value) {
        this.mValue = value;
    }

    /**
     * 値の取得
     * @return 値
     */
    public int getValue() {
        return this.mValue;
    }
}

/*
 * Defines one scan mode, link conversion, whose integer code 1 is returned by getValue.
 */
package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * ScanModeを表します。
 */
@Keep
public enum ScanMode {
    /**
     * Link変換をする場合にこちらを利用します。
     */
    LinkConvert(1);

    private final int mValue;

    ScanMode(int value) {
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

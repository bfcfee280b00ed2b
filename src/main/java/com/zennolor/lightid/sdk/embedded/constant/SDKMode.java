/*
 * Maps SDK operating modes to integer codes and back; getEnum scans values() in order and returns
 * null instead of throwing when no code matches.
 */
package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * SDKの動作モードを表します。
 */
@Keep
public enum SDKMode {
    /**
     * オンラインモード
     */
    Online(1),
    /**
     * オフラインモード
     */
    Offline(2),

    Develop(99);

    private final int mValue;

    SDKMode(int value) {
        this.mValue = value;
    }

    /**
     * SDKMode値からEnumを取得する
     * 無ければnull
     * @param value
     * @return SDKMode
     */
    public static SDKMode getEnum(int value) {
        // For example getEnum(2) returns Offline, while getEnum(3) matches nothing and yields
        // null, so callers must check for null.
        for (SDKMode mode : SDKMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        return null;
    }

    /**
     * 値の取得
     * @return 値
     */
    public int getValue() {
        return this.mValue;
    }
}

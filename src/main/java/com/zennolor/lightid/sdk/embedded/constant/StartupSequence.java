/*
 * Maps startup sequences to integer codes; unlike SDKMode.getEnum, this getEnum never returns null
 * and falls back to Standalone for any unknown code.
 */
package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

@Keep
public enum  StartupSequence {
    /**
     *  スタンドアロン
     */
    Standalone(1);

    private final int mValue;

    StartupSequence(int value) {
        this.mValue = value;
    }

    /**
     * 値の取得
     * @return 値
     */
    public int getValue() {
        return this.mValue;
    }
    
    /**
     * StartupSequence値からEnumを取得する
     * 無ければStandalone
     * @param value
     * @return StartupSequence
     */
    public static StartupSequence getEnum(int value) {
        for (StartupSequence sequence : StartupSequence.values()) {
            if (sequence.getValue() == value) {
                return sequence;
            }
        }
        // With Standalone as the only constant, every input, whether the matching 1 or an
        // unmatched 5, yields Standalone.
        return Standalone;
    }
}

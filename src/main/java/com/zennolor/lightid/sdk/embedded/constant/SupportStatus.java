package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * サポートの状況を表します。
 */
@Keep
public enum SupportStatus {
    /**
     * サポートされていません
     */
    Unsupported,
    /**
     * サポートされています
     */
    Supported
}

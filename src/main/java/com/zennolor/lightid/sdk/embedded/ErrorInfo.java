/*
 * Carries a result code and message; isSucceeded is true only when the code equals
 * SUCCESS_ERROR_CODE. copyFrom overwrites both fields from another instance, so an object passed
 * in by a caller can receive a result.
 */
package com.zennolor.lightid.sdk.embedded;

import androidx.annotation.Keep;

/**
 * 結果情報
 */
public class ErrorInfo {
    /**
     * 成功時のエラーコード
     */
    @Keep
    public static final String SUCCESS_ERROR_CODE = "LID-00000000";

    /**
     * エラーコード
     */
    private String errorCode;
    /**
     * エラーメッセージ
     */
    private String errorMessage;

    @Keep
    public ErrorInfo() {
        // A new instance starts with empty strings, so it reports failure until a code is set.
        this.errorCode = "";
        this.errorMessage = "";
    }

    protected ErrorInfo(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    protected void copyFrom(ErrorInfo from) {
        errorCode = from.getErrorCode();
        errorMessage = from.getErrorMessage();
    }

    /**
     * エラーコード取得
     * @return エラーコード
     */
    @Keep
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * エラーメッセージ取得
     * @return エラーメッセージ
     */
    @Keep
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 処理成否判定
     * @return 成功の場合：true/失敗の場合：false
     */
    @Keep
    public boolean isSucceeded() {
        // Calling equals on the constant makes a null errorCode give false instead of throwing.
        return SUCCESS_ERROR_CODE.equals(errorCode);
    }
}

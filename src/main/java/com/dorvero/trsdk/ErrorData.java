/*
 * Immutable pair of code and message that CardBackendTask builds for every failure and hands to a
 * task's onError.
 */
package com.dorvero.trsdk;

/**
 * Why a card operation failed: the card backend's error code and message, or
 * COMMUNICATION_ERROR when the backend could not be reached or answered something unreadable.
 */
public class ErrorData {

    /**
     * Used both when the backend's NG answer has no errorCode and for transport and parse
     * failures, whose message is the exception text.
     */
    public static final String COMMUNICATION_ERROR = "E9999";

    private final String errorCode;
    private final String errorMessage;

    public ErrorData(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

/*
 * Turns a card SDK error code into user text. Known codes choose a specific string resource, the
 * communication error reuses NE0004, and every other code gets a generic message; each message is
 * formatted with the code.
 */
package utils;

import android.content.Context;

import com.dorvero.trsdk.ErrorData;

import jp.co.welsalor.tapps.R;

/**
 * The message for an error code of the card SDK (ErrorData.getErrorCode()); the code is shown with
 * it.
 */
public final class CardErrorMessages {

    private CardErrorMessages() {
    }

    public static String getMessage(Context context, String errorCode) {
        int message;
        // A null code is switched as "", because switching on a null String throws
        // NullPointerException; "" matches no case and reaches the default.
        switch (errorCode == null ? "" : errorCode) {
            case "E0001":
                message = R.string.card_error_request;
                break;
            case "E0002":
                message = R.string.card_error_no_card;
                break;
            case "E0003":
            // E0003 and E0005 share one message.
            case "E0005":
                message = R.string.card_error_not_verified;
                break;
            case "E0004":
                message = R.string.card_error_otp;
                break;
            case "E0006":
                message = R.string.card_error_option;
                break;
            case ErrorData.COMMUNICATION_ERROR:
                message = R.string.NE0004;
                break;
            default:
                message = R.string.card_error_other;
                break;
        }
        // The original errorCode, null included, is the format argument, so the resource text
        // decides where the code appears.
        return context.getString(message, errorCode);
    }
}

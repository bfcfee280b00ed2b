/*
 * Wraps one OTP check as a CardBackendTask: the constructor hands over the operation name and its
 * request fields, and the base class later calls onAnswer or onError, which pass the result
 * straight to the caller's callback.
 */
package verifyotp;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IVerifyOTPCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the one-time password of a provisioning. Posts "verifyotp" to the card backend and
 * answers the callback.
 */
public class VerifyOtpTask extends CardBackendTask {

    private final IVerifyOTPCallback callback;

    public VerifyOtpTask(String tenantId, String provisioningId, String otp,
            IVerifyOTPCallback callback) {
        // The operation name comes first, followed by alternating request keys and values: here
        // three pairs.
        super("verifyotp", "tenantId", tenantId, "provisioningId", provisioningId, "otp", otp);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // optString gives an empty string when the answer lacks "message", so onSuccess then
        // receives "".
        callback.onSuccess(answer.optString("message"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        // Errors are forwarded unchanged, so the caller sees the same ErrorData that the base
        // class built.
        callback.onError(errorData);
    }
}

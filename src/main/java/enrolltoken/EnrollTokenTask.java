/*
 * Asks the card backend to start a provisioning. CardBackendTask receives the "enrolltoken" action
 * followed by nine name/value pairs in order. These include the last four phone digits, the
 * fcmToken and the tenant's additional info. onAnswer and onError relay the backend's outcome to
 * the callback.
 */
package enrolltoken;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IEnrollTokenCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a provisioning from a provisioning token, with the member's phone number for the
 * identity check. Posts "enrolltoken" to the card backend and answers the callback.
 */
public class EnrollTokenTask extends CardBackendTask {

    private final IEnrollTokenCallback callback;

    public EnrollTokenTask(String issuerCode, String patternNumber, String tspId, String walletId,
            String tenantId, String provisioningToken, String phoneNumberLast4digits,
            String fcmToken, String tenantAdditionalInfo, IEnrollTokenCallback callback) {
        super("enrolltoken", "issuerCode", issuerCode, "patternNumber", patternNumber,
                "tspId", tspId, "walletId", walletId, "tenantId", tenantId,
                "provisioningToken", provisioningToken,
                "phoneNumberLast4digits", phoneNumberLast4digits, "fcmToken", fcmToken,
                "tenantAdditionalInfo", tenantAdditionalInfo);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // The provisioning id is the only value passed on. getString throws JSONException if it is
        // absent, in which case onSuccess is skipped.
        callback.onSuccess(answer.getString("provisioningId"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

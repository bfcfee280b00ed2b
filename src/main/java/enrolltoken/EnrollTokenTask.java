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

    private final String issuerCode;
    private final String patternNumber;
    private final String tspId;
    private final String walletId;
    private final String tenantId;
    private final String provisioningToken;
    private final String phoneNumberLast4digits;
    private final String fcmToken;
    private final String tenantAdditionalInfo;
    private final IEnrollTokenCallback callback;

    public EnrollTokenTask(String issuerCode, String patternNumber, String tspId, String walletId,
            String tenantId, String provisioningToken, String phoneNumberLast4digits,
            String fcmToken, String tenantAdditionalInfo, IEnrollTokenCallback callback) {
        super("enrolltoken");
        this.issuerCode = issuerCode;
        this.patternNumber = patternNumber;
        this.tspId = tspId;
        this.walletId = walletId;
        this.tenantId = tenantId;
        this.provisioningToken = provisioningToken;
        this.phoneNumberLast4digits = phoneNumberLast4digits;
        this.fcmToken = fcmToken;
        this.tenantAdditionalInfo = tenantAdditionalInfo;
        this.callback = callback;
    }

    @Override
    protected JSONObject buildRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("issuerCode", issuerCode);
        request.put("patternNumber", patternNumber);
        request.put("tspId", tspId);
        request.put("walletId", walletId);
        request.put("tenantId", tenantId);
        request.put("provisioningToken", provisioningToken);
        request.put("phoneNumberLast4digits", phoneNumberLast4digits);
        request.put("fcmToken", fcmToken);
        request.put("tenantAdditionalInfo", tenantAdditionalInfo);
        return request;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        callback.onSuccess(answer.getString("provisioningId"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

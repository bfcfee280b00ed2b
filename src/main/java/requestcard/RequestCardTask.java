package requestcard;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IRequestCardCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a provisioning (a card request) from a provisioning token. Posts "requestcard" to the
 * card backend and answers the callback.
 */
public class RequestCardTask extends CardBackendTask {

    private final String issuerCode;
    private final String patternNumber;
    private final String tspId;
    private final String walletId;
    private final String tenantId;
    private final String provisioningToken;
    private final String setAsDefault;
    private final String fcmToken;
    private final IRequestCardCallback callback;

    public RequestCardTask(String issuerCode, String patternNumber, String tspId, String walletId,
            String tenantId, String provisioningToken, String setAsDefault, String fcmToken,
            IRequestCardCallback callback) {
        super("requestcard");
        this.issuerCode = issuerCode;
        this.patternNumber = patternNumber;
        this.tspId = tspId;
        this.walletId = walletId;
        this.tenantId = tenantId;
        this.provisioningToken = provisioningToken;
        this.setAsDefault = setAsDefault;
        this.fcmToken = fcmToken;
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
        request.put("setAsDefault", setAsDefault);
        request.put("fcmToken", fcmToken);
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

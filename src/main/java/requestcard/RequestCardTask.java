/*
 * Wraps one "requestcard" call. The constructor hands CardBackendTask the request name and
 * alternating parameter names and values, and onAnswer and onError forward the outcome to the
 * IRequestCardCallback.
 */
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

    private final IRequestCardCallback callback;

    public RequestCardTask(String issuerCode, String patternNumber, String tspId, String walletId,
            String tenantId, String provisioningToken, String setAsDefault, String fcmToken,
            IRequestCardCallback callback) {
        // Every value, setAsDefault included, is passed as a String in this order of names and
        // values.
        super("requestcard", "issuerCode", issuerCode, "patternNumber", patternNumber,
                "tspId", tspId, "walletId", walletId, "tenantId", tenantId,
                "provisioningToken", provisioningToken, "setAsDefault", setAsDefault,
                "fcmToken", fcmToken);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // getString throws JSONException when provisioningId is missing, so such an answer leaves
        // onAnswer by exception and onSuccess is not called.
        callback.onSuccess(answer.getString("provisioningId"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

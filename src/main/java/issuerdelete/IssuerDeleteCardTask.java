package issuerdelete;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IIssuerDeleteCardCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a card at the issuer's request. Posts "issuerdelete" to the card backend and answers
 * the callback.
 */
public class IssuerDeleteCardTask extends CardBackendTask {

    private final IIssuerDeleteCardCallback callback;

    public IssuerDeleteCardTask(String issuerCode, String patternNumber, String tspId,
            String walletId, String tenantId, String cid, IIssuerDeleteCardCallback callback) {
        super("issuerdelete", "issuerCode", issuerCode, "patternNumber", patternNumber,
                "tspId", tspId, "walletId", walletId, "tenantId", tenantId, "cid", cid);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        callback.onSuccess(answer.optString("message"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

/*
 * Asks the card backend to remove one card. The constructor hands CardBackendTask the "deletecard"
 * action and its six parameters as name/value pairs in order. The answer or error comes back to
 * the matching override, which passes it on to the callback.
 */
package deletecard;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IDeleteCardCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a card at the member's request. Posts "deletecard" to the card backend and answers the
 * callback.
 */
public class DeleteCardTask extends CardBackendTask {

    private final IDeleteCardCallback callback;

    public DeleteCardTask(String issuerCode, String patternNumber, String tspId, String walletId,
            String tenantId, String cid, IDeleteCardCallback callback) {
        super("deletecard", "issuerCode", issuerCode, "patternNumber", patternNumber,
                "tspId", tspId, "walletId", walletId, "tenantId", tenantId, "cid", cid);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // optString gives "" when the answer has no message, so success is reported even without
        // one.
        callback.onSuccess(answer.optString("message"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

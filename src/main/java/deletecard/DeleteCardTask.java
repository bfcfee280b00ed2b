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

    private final String issuerCode;
    private final String patternNumber;
    private final String tspId;
    private final String walletId;
    private final String tenantId;
    private final String cid;
    private final IDeleteCardCallback callback;

    public DeleteCardTask(String issuerCode, String patternNumber, String tspId, String walletId,
            String tenantId, String cid, IDeleteCardCallback callback) {
        super("deletecard");
        this.issuerCode = issuerCode;
        this.patternNumber = patternNumber;
        this.tspId = tspId;
        this.walletId = walletId;
        this.tenantId = tenantId;
        this.cid = cid;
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
        request.put("cid", cid);
        return request;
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

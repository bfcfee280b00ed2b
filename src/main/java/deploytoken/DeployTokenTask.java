package deploytoken;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IDeployTokenCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deploys the card of a verified provisioning; it joins the card list. Posts "deploytoken" to the
 * card backend and answers the callback.
 */
public class DeployTokenTask extends CardBackendTask {

    private final String issuerCode;
    private final String patternNumber;
    private final String tenantId;
    private final String provisioningId;
    private final String setAsDefault;
    private final IDeployTokenCallback callback;

    public DeployTokenTask(String issuerCode, String patternNumber, String tenantId,
            String provisioningId, String setAsDefault, IDeployTokenCallback callback) {
        super("deploytoken");
        this.issuerCode = issuerCode;
        this.patternNumber = patternNumber;
        this.tenantId = tenantId;
        this.provisioningId = provisioningId;
        this.setAsDefault = setAsDefault;
        this.callback = callback;
    }

    @Override
    protected JSONObject buildRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("issuerCode", issuerCode);
        request.put("patternNumber", patternNumber);
        request.put("tenantId", tenantId);
        request.put("provisioningId", provisioningId);
        request.put("setAsDefault", setAsDefault);
        return request;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        callback.onSuccess(answer.getString("cid"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

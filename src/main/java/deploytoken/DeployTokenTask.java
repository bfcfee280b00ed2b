/*
 * Asks the card backend to deploy the card of a finished provisioning. CardBackendTask receives
 * the "deploytoken" action and five parameters as alternating names and values, with setAsDefault
 * sent as text. The outcome reaches the callback through onAnswer or onError.
 */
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

    private final IDeployTokenCallback callback;

    public DeployTokenTask(String issuerCode, String patternNumber, String tenantId,
            String provisioningId, String setAsDefault, IDeployTokenCallback callback) {
        super("deploytoken", "issuerCode", issuerCode, "patternNumber", patternNumber,
                "tenantId", tenantId, "provisioningId", provisioningId,
                "setAsDefault", setAsDefault);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // getString throws JSONException when "cid" is absent; onSuccess is then not called, and
        // the exception leaves onAnswer.
        callback.onSuccess(answer.getString("cid"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

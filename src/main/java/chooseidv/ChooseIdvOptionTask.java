/*
 * CardBackendTask that posts tenantId, provisioningId and optionId to chooseidv and relays the
 * outcome to the callback on the executor's thread.
 */
package chooseidv;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IChooseIDVOptionCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses how the one-time password of a provisioning is sent. Posts "chooseidv" to the card
 * backend and answers the callback.
 */
public class ChooseIdvOptionTask extends CardBackendTask {

    private final IChooseIDVOptionCallback callback;

    public ChooseIdvOptionTask(String tenantId, String provisioningId, String optionId,
            IChooseIDVOptionCallback callback) {
        super("chooseidv", "tenantId", tenantId, "provisioningId", provisioningId,
                "optionId", optionId);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // A missing message becomes an empty string via optString, so every answer whose result is
        // OK reaches onSuccess.
        callback.onSuccess(answer.optString("message"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

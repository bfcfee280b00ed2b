/*
 * CardBackendTask whose request holds issuerCode, patternNumber and cid, posted to changepriority.
 * It only relays the outcome to the callback.
 */
package changepriority;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IChangePriorityCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a card the first (default) card of the list. Posts "changepriority" to the card backend
 * and answers the callback.
 */
public class ChangePriorityTask extends CardBackendTask {

    private final IChangePriorityCallback callback;

    public ChangePriorityTask(String issuerCode, String patternNumber, String cid,
            IChangePriorityCallback callback) {
        super("changepriority", "issuerCode", issuerCode, "patternNumber", patternNumber,
                "cid", cid);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // optString gives an empty string rather than an exception when message is absent, so an
        // OK answer always reaches onSuccess.
        callback.onSuccess(answer.optString("message"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

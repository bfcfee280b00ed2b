/*
 * Wraps one "register" request. The constructor hands CardBackendTask the request name and
 * alternating parameter names and values, and the answer and error hooks forward the outcome to
 * the caller's IRegisterCallback.
 */
package register;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IRegisterCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a card by its IDm with the device's FCM token. Posts "register" to the card backend
 * and answers the callback.
 */
public class RegisterTask extends CardBackendTask {

    private final IRegisterCallback callback;

    public RegisterTask(String tenantId, String idm, String fcmToken, IRegisterCallback callback) {
        super("register", "tenantId", tenantId, "idm", idm, "fcmToken", fcmToken);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // optString gives an empty string, not an exception, when the answer has no "message".
        callback.onSuccess(answer.optString("message"));
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

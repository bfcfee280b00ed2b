package idvoptions;

import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IGetIDVOptionListCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the identity verification options of a provisioning. Posts "idvoptions" to the card
 * backend and answers the callback.
 */
public class GetIdvOptionListTask extends CardBackendTask {

    private final IGetIDVOptionListCallback callback;

    public GetIdvOptionListTask(String tenantId, String provisioningId,
            IGetIDVOptionListCallback callback) {
        super("idvoptions", "tenantId", tenantId, "provisioningId", provisioningId);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        JSONArray options = answer.getJSONArray("options");
        List<String> optionIdList = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            optionIdList.add(options.getString(i));
        }
        callback.onSuccess(optionIdList);
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

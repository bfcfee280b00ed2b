/*
 * CardBackendTask that sends issuerCode, patternNumber and cid to the cardlist path. It turns the
 * answer's cards array into CardInfo objects in the array's order for the callback, and passes
 * errors to the callback unchanged.
 */
package cardlist;

import com.dorvero.trsdk.CardInfo;
import com.dorvero.trsdk.CardBackendTask;
import com.dorvero.trsdk.ErrorData;
import com.dorvero.trsdk.IGetCardListCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the card list and the state of the card with the given cid (null: any card). Posts
 * "cardlist" to the card backend and answers the callback.
 */
public class GetCardListTask extends CardBackendTask {

    private final IGetCardListCallback callback;

    public GetCardListTask(String issuerCode, String patternNumber, String cid,
            IGetCardListCallback callback) {
        // A null cid is still passed. JSONObject.put with a null value removes the name, so the
        // request simply has no cid member.
        super("cardlist", "issuerCode", issuerCode, "patternNumber", patternNumber, "cid", cid);
        this.callback = callback;
    }

    @Override
    protected void onAnswer(JSONObject answer) throws JSONException {
        // If cards, idm, cardStatus, registerType or a card's cid is missing, a JSONException is
        // thrown, and CardBackendTask turns it into a COMMUNICATION_ERROR for onError.
        JSONArray cards = answer.getJSONArray("cards");
        List<CardInfo> cardList = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.getJSONObject(i);
            cardList.add(new CardInfo(card.getString("cid")));
        }
        callback.onSuccess(answer.getString("idm"), answer.getString("cardStatus"),
                answer.getString("registerType"), cardList);
    }

    @Override
    protected void onError(ErrorData errorData) {
        callback.onError(errorData);
    }
}

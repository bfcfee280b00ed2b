/*
 * GetCardListTask fills these from the answer's idm, cardStatus and registerType strings, and
 * builds cardList from the cards array in its order.
 */
package com.dorvero.trsdk;

import java.util.List;

/**
 * Answers CardManager.getCardList. cardStatus is "0" when no card is registered, "1" when cards
 * are and the cid asked for (if any) is among them, "2" when it is not; idm and registerType
 * belong to that card, else to the first one. It is called on one of the SDK's worker threads.
 */
public interface IGetCardListCallback {

    void onSuccess(String idm, String cardStatus, String registerType, List<CardInfo> cardList);

    void onError(ErrorData errorData);
}

/*
 * Immutable value holding one card id, set once in the constructor.
 */
package com.dorvero.trsdk;

/**
 * One card of the card list: its card id (cid).
 */
public class CardInfo {
    private final String cid;

    public CardInfo(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }
}

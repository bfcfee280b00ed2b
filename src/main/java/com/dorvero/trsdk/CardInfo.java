package com.dorvero.trsdk;

/**
 * One card of the card list: its card id (cid) and the IDm of the card it stands for.
 */
public class CardInfo {

    private final String cid;
    private final String idm;

    public CardInfo(String cid, String idm) {
        this.cid = cid;
        this.idm = idm;
    }

    public String getCid() {
        return cid;
    }

    public String getIdm() {
        return idm;
    }
}

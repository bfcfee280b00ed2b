/*
 * Mutable holder of two bean properties. Both start unset, as 0 and null, until the setters are
 * called.
 */
package com.dorvero.trsdk;

import android.graphics.Bitmap;

/**
 * The result of CardManager.getCardArt: a result code (1 loaded, 2 refused) and the card's image.
 */
public class CardArt {

    private int resultCode;
    private Bitmap data;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public Bitmap getData() {
        return data;
    }

    public void setData(Bitmap data) {
        this.data = data;
    }
}

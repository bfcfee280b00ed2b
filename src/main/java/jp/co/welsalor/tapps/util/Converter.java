/*
 * Turns a stored encrypted TLSC value into the profile id the push SDK takes, by decrypting it.
 */
package jp.co.welsalor.tapps.util;

import app.util.CryptoUtil;

/**
 * Turns stored values into the form the push SDK takes.
 */
public class Converter {

    /**
     * The profile id is the member id that the stored (encrypted) TLSC holds.
     */
    public static String toProfileId(String tlsc) {
        return CryptoUtil.decrypt(tlsc);
    }
}

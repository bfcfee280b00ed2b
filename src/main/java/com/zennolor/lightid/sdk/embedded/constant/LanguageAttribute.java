/*
 * Holds language tag strings for language attribute values: mostly two-letter language codes, two
 * script-qualified Chinese tags and a "default" entry, all exposed as static fields with no
 * methods.
 */
package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

@Keep
public class LanguageAttribute {
    /**
     * Unlike every other entry, this value is a plain word rather than a language code.
     */
    public static String DEFAULT = "default";
    public static String JA = "ja";
    public static String EN = "en";
    public static String FR = "fr";
    public static String DE = "de";
    public static String NL = "nl";
    public static String IT = "it";
    public static String ES = "es";
    public static String RU = "ru";
    public static String CA = "ca";
    public static String EL = "el";
    public static String AR = "ar";
    public static String TR = "tr";
    public static String PT = "pt";
    public static String HE = "he";
    public static String SV = "sv";
    public static String PL = "pl";
    public static String DA = "da";
    /**
     * Chinese is split by script subtag, Hans and Hant, so these two values carry a hyphen and
     * mixed case, unlike the rest.
     */
    public static String ZH_HANS = "zh-Hans";
    public static String HR = "hr";
    public static String ZH_HANT = "zh-Hant";
    public static String KO = "ko";
    public static String TH = "th";
    public static String HI = "hi";
    public static String UK = "uk";
    public static String NB = "nb";
    public static String HU = "hu";
    public static String FI = "fi";
    public static String CS = "cs";
    public static String ID = "id";
    public static String MS = "ms";
    public static String VI = "vi";
    public static String TA = "ta";
}

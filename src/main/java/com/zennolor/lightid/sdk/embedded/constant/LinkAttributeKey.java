package com.zennolor.lightid.sdk.embedded.constant;

import androidx.annotation.Keep;

/**
 * Link属性のキー
 */
@Keep
public class LinkAttributeKey {
    /** Link固有: デコード情報 */
    public static final String DECODE_INFO = "decodeInfo";

    /** Link固有: デコードタイプ */
    public static final String DECODE_TYPE = "decodeType";

    /** Link固有: 変換属性 */
    public static final String CONVERT_ATTRIBUTE = "convertAttribute";

    /** Link固有: Link Start Date */
    public static final String LINK_START_DATE = "linkStartDate";

    /** Link固有: Link End Date */
    public static final String LINK_END_DATE = "linkEndDate";

    /** Link固有: 時刻情報 */
    public static final String TIMESTAMP = "timestamp";

    /** Link固有値: 言語属性  */
    public static final String LANGUAGE_ATTRIBUTE = "languageAttribute";

    /** Link固有値: ID Branch No */
    public static final String ID_BRANCH_NO = "idBranchNo";

    /** Link固有値: リダイレクト先 */
    public static final String REDIRECT_URI = "redirectURI";

    /** Link固有値: 遷移先 */
    public static final String LOCATION = "location";

    /** Link固有値: サムネイル画像 */
    public static final String THUMBNAIL_SRC = "thumbnailSrc";

    /** Link固有値: URI属性 */
    public static final String URI_ATTRIBUTE = "uriAttribute";

    /** Link固有値: タイトル */
    public static final String TITLE = "title";

    /** Link固有: ポジションタイプ */
    public static final String POSITION_TYPE = "positionType";

    /** Link固有: ポジションデータ */
    public static final String POSITION_DATA = "positionData";

    /** Link固有: HistoryLink */
    public static final String HISTORY_LINK = "historyLink";
}

/*
 * Exposes the app's string resource ids under the field names the SDK's texts use, as compile-time
 * aliases of R.string entries.
 */
package resources;

import jp.co.welsalor.tapps.R;

/** The light-ID SDK's texts, as string resources of the app (res/values/linkray.xml). */
public final class StringIds {
    /**
     * The six default* fields match the six attribute names in StyleableAttrs; the three
     * authentication texts and the agreement dialog texts have no attribute counterpart.
     */
    public static final int defaultDecodingFormat = R.string.lightid_decoding_format;
    public static final int defaultPreviewText = R.string.lightid_preview_text;
    public static final int defaultDecodingStatusFormat = R.string.lightid_decoding_status_format;
    public static final int defaultWaitingFormat = R.string.lightid_waiting_format;
    public static final int defaultLightIdText = R.string.lightid_light_id_text;
    public static final int defaultFrameIdText = R.string.lightid_frame_id_text;
    public static final int authenticationImageRequiredText = R.string.lightid_authentication_image_required_text;
    public static final int authenticatingText = R.string.lightid_authenticating_text;
    public static final int authenticationFailedText = R.string.lightid_authentication_failed_text;
    public static final int titleId = R.string.lightid_agreement_title;
    public static final int messageId = R.string.lightid_agreement_message;
    /**
     * The agreement dialog's button reuses the general btn_ok string rather than a lightid_ one.
     */
    public static final int positiveButtonId = R.string.btn_ok;

    private StringIds() {
    }
}

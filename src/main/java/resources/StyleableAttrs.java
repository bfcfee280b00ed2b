/*
 * Exposes DefaultTargetView's styleable array and its attribute indices from the app's R class,
 * for reading the view's attributes.
 */
package resources;

import jp.co.welsalor.tapps.R;

/** The attributes of DefaultTargetView (declare-styleable in res/values/linkray.xml). */
public final class StyleableAttrs {
    /**
     * Pass this array when obtaining styled attributes; the index constants below are positions in
     * the resulting TypedArray, not attribute ids.
     */
    public static final int[] styleableAttrs = R.styleable.DefaultTargetView;
    public static final int decodingFormat = R.styleable.DefaultTargetView_decodingFormat;
    public static final int previewText = R.styleable.DefaultTargetView_previewText;
    public static final int decodingStatusFormat = R.styleable.DefaultTargetView_decodingStatusFormat;
    public static final int waitingFormat = R.styleable.DefaultTargetView_waitingFormat;
    public static final int lightIdText = R.styleable.DefaultTargetView_lightIdText;
    public static final int frameIdText = R.styleable.DefaultTargetView_frameIdText;

    private StyleableAttrs() {
    }
}

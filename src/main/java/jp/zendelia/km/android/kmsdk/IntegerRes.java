/*
 * Re-exports the host app's two integer resource ids for the keyword and display length limits.
 */
package jp.zendelia.km.android.kmsdk;

import jp.co.welsalor.tapps.R;

/**
 * The keyword length limits ClipService reads, held in the host app's R.
 */
final class IntegerRes {

    static final int max_keyword_length = R.integer.max_keyword_length;
    static final int max_display_length = R.integer.max_display_length;

    private IntegerRes() {
    }
}

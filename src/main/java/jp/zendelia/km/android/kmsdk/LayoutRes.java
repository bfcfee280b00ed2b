/*
 * Re-exports the host app's overlay popup layout id as a constant for this package.
 */
package jp.zendelia.km.android.kmsdk;

import jp.co.welsalor.tapps.R;

/**
 * The overlay popup layout ClipService shows, held in the host app's R.
 */
final class LayoutRes {

    static final int overlay_popup = R.layout.overlay_popup;

    private LayoutRes() {
    }
}

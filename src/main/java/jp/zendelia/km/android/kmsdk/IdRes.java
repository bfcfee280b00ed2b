/*
 * Maps the overlay popup's view ids to constants read from the host app's R class, so this package
 * compiles only inside that app.
 */
package jp.zendelia.km.android.kmsdk;

import jp.co.welsalor.tapps.R;

/**
 * The view ids of the overlay popup ({@link LayoutRes#overlay_popup}), held in the host app's R.
 */
final class IdRes {

    static final int cb_stop_listener = R.id.cb_stop_listener;
    static final int buttonYes = R.id.buttonYes;
    static final int buttonNo = R.id.buttonNo;
    static final int iv_app_logo = R.id.iv_app_logo;
    static final int tv_search_key_word = R.id.tv_search_key_word;

    private IdRes() {
    }
}

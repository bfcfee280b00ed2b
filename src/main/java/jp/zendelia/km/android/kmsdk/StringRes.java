/*
 * Re-exports the host app's string resource ids for this package: the staging and product search
 * hosts, the path and query pair of the search URL, and the popup's labels and messages.
 */
package jp.zendelia.km.android.kmsdk;

import jp.co.welsalor.tapps.R;

/**
 * The string resources ClipService reads, held in the host app's R.
 */
final class StringRes {

    /**
     * Which of the staging and product hosts is used depends on the env value that KmSdk passes.
     */
    static final int tsite_staging_url = R.string.tsite_staging_url;
    static final int tsite_product_url = R.string.tsite_product_url;
    static final int tsite_path_search = R.string.tsite_path_search;
    static final int tsite_query_parameter_key = R.string.tsite_query_parameter_key;
    static final int tsite_query_parameter_value = R.string.tsite_query_parameter_value;
    static final int msg_e_0001 = R.string.msg_e_0001;
    static final int label_and_others = R.string.label_and_others;
    static final int search_note = R.string.search_note;
    static final int label_popup_checkbox_front = R.string.label_popup_checkbox_front;
    static final int label_popup_checkbox_back = R.string.label_popup_checkbox_back;

    private StringRes() {
    }
}

/*
 * Hosts one web page over the current screen. The JSON passed by BaseActivity.openScreen is shown
 * in a WebPageFragment, the screen closes with its last page, and finish codes from the screens it
 * opens are passed down.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;

import listener.BridgeCallback;

/**
 * A page over the current screen: shows the URL of its extra SCREEN_CONTROL_JSON ({"URL": url}).
 * Closing its last page closes it.
 */
public class HalfModalActivity extends BaseActivity implements BridgeCallback, web.BridgeCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_host);
        finishWithLastPage();
        // After a recreation the fragment manager restores the pages itself, so the first page is
        // added only on a fresh start; a missing extra gives "{}".
        if (savedInstanceState == null) {
            String json = getIntent().getStringExtra("SCREEN_CONTROL_JSON");
            showPage(WebPageFragment.newInstance(json == null ? "{}" : json));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        passOnFinishCode(data);
    }

    @Override
    public void onBackPressed() {
        // The default handling pops the page back stack, which finishes the screen through
        // finishWithLastPage once the stack is empty.
        if (!pageHandlesBack()) {
            super.onBackPressed();
        }
    }
}

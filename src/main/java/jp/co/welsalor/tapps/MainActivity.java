/*
 * Hosts the top page and the pages and screens that web pages ask for. After a login or logout
 * ends in a screen started from it, it shows the top page again.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The main screen: the host of the web page fragments.
 */
public class MainActivity extends BaseActivity implements listener.BridgeCallback, web.BridgeCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after a recreation the fragment manager restores STP010Fragment.
        if (savedInstanceState == null) {
            showTopPage();
        }
    }

    private void showTopPage() {
        // Every page pushed by showPage is popped first. The top page then goes in with commitNow
        // and without addToBackStack, so it is never a back-stack entry.
        getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new STP010Fragment()).commitNow();
    }

    @Override
    public void onFragmentClosed() {
        // A closing page makes bottom_area visible again; nothing in this class hides it.
        findViewById(R.id.bottom_area).setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (!pageHandlesBack()) {
            super.onBackPressed();
        }
    }

    /**
     * A screen started from a page ends with FINISH_ACTIVITY_CODE: after a login (4010) or a logout
     * (3010) the top page is shown anew; 10000 (an error the user closed) ends the app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int code = data == null ? 0 : data.getIntExtra("FINISH_ACTIVITY_CODE", 0);
        if (code == 4010 || code == 3010) {
            showTopPage();
        } else if (code == 10000) {
            finish();
        }
    }
}

/*
 * Hosts a sliding page chosen by the TAG in SCREEN_CONTROL_JSON, closes when its last page closes,
 * and passes finish codes down. Back on the maintenance page closes the whole screen.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import listener.BridgeCallback;

/**
 * A page that slides up over the current screen, for the TAG message in its extra
 * SCREEN_CONTROL_JSON: the token page (2010, 2020, 3120), the flyer page (3121) or a simple page.
 * Closing its last page closes it.
 */
public class SlideActivity extends BaseActivity implements BridgeCallback, web.BridgeCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_host);
        finishWithLastPage();
        if (savedInstanceState == null) {
            String json = getIntent().getStringExtra("SCREEN_CONTROL_JSON");
            if (json == null) {
                json = "{}";
            }
            int tag;
            // Invalid JSON or a missing TAG gives 0, so the JSON is still shown, in a
            // SimpleWebFragment.
            try {
                tag = new JSONObject(json).optInt("TAG");
            } catch (JSONException e) {
                tag = 0;
            }
            // Example: {"TAG":2020,...} gives a TokenLoginFragment and {"TAG":3121,...} gives a
            // UrlLoaderFragment.
            if (tag == 2010 || tag == 2020 || tag == 3120) {
                showPage(TokenLoginFragment.newInstance(json));
            } else if (tag == 3121) {
                showPage(UrlLoaderFragment.newInstance(json));
            } else {
                showPage(SimpleWebFragment.newInstance(json));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        passOnFinishCode(data);
    }

    @Override
    public void onBackPressed() {
        // the maintenance page leaves the screen: the page below would ask the web API again
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof MaintenanceWebFragment) {
            finish();
        } else if (!pageHandlesBack()) {
            super.onBackPressed();
        }
    }
}

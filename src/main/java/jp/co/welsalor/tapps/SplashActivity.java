/*
 * Starts MainActivity and finishes at once, so Back from MainActivity does not come back here.
 */
package jp.co.welsalor.tapps;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: hands on to MainActivity.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

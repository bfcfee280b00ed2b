package jp.co.welsalor.tapps;

import android.os.Bundle;

/**
 * The main screen: the host of the web page fragments.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

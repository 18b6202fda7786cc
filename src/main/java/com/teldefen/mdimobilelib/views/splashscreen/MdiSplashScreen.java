package com.teldefen.mdimobilelib.views.splashscreen;

import android.app.Activity;
import android.os.Bundle;

/**
 * A splash screen activity that shows the layout its subclass names.
 */
public abstract class MdiSplashScreen extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    public abstract int getLayoutId();
}

package com.talvalia.cotomoviesapk;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: the shared ad helper and leaving the whole app.
 */
public class BaseActivity extends AppCompatActivity {

    public static AdHelper adHelper = new AdHelper();

    /**
     * Closes every screen of the app.
     */
    public void exitApp() {
        finishAffinity();
    }
}

package com.talvalia.cotomoviesapk;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps the player in landscape while it plays.
 */
public class FullscreenHelper {

    private final Activity activity;
    private boolean landscape = false;

    public FullscreenHelper(Activity activity) {
        this.activity = activity;
    }

    public void enable() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        this.landscape = true;
    }

    public void disable() {
        this.landscape = false;
    }

    /**
     * True when it took the back press to leave landscape first.
     */
    public boolean handleBackPress() {
        if (!this.landscape) {
            return false;
        }
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.landscape = false;
        return true;
    }
}

/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever shown, so the checks that
 * ask whether an ad took the user's action answer no and the action goes ahead.
 */
package com.talvalia.cotomoviesapk;

import android.view.View;

public class AdHelper {

    /** Would place the banner in the given view; the stand-in shows none. */
    public void attachTo(View view) {
    }

    /** Would load and show an ad; the stand-in shows none. */
    public void show() {
    }

    /** True when an ad took the user's action; never, here. */
    public boolean isAdShown() {
        return false;
    }
}

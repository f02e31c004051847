/*
 * Stand-in for the ad service's loader, which is not rebuilt here: it loads no ad.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;

public class AdLoader {

    public AdLoader(Context context) {
    }
}

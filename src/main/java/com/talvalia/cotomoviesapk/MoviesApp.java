/*
 * Initializes Fresco once per process, before any activity loads images through it.
 */
package com.talvalia.cotomoviesapk;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

public class MoviesApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}

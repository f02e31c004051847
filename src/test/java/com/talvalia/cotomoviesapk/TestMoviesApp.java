package com.talvalia.cotomoviesapk;

import com.facebook.soloader.SoLoader;

/** Robolectric runs Test + the manifest's Application class when that exists. */
public class TestMoviesApp extends MoviesApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode(); // else SoLoader.init fails: nativeLibraryDir is null under Robolectric
        super.onCreate();
    }
}

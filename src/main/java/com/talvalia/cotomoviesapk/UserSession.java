/*
 * Answers each permission question by reading a flag from the saved app data in Preferences on
 * every call, so it follows the latest saved response. optBoolean gives false when a flag is
 * absent.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;

/**
 * What the saved app data allows this user.
 */
public class UserSession {

    private final Preferences preferences;

    public UserSession(Context context) {
        this.preferences = new Preferences(context);
    }

    public boolean isAdFree() {
        return this.preferences.getAppData().optBoolean("adfree");
    }

    public boolean canWatch() {
        return this.preferences.getAppData().optBoolean("canwatch");
    }

    public boolean isBlocked() {
        return this.preferences.getAppData().optBoolean("blocked");
    }

    public boolean isEnabled() {
        return this.preferences.getAppData().optBoolean("enabled");
    }

    public String getGoogleToken() {
        return this.preferences.getTokenGoogle();
    }
}

package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state: the terms state and the app data that MainActivity fetches.
 */
public class Preferences {

    private static final String TERMS = "terms";
    private static final String APP_DATA = "app_data";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * 0 while the terms are not yet accepted.
     */
    public int getTermsState() {
        return this.preferences.getInt(TERMS, 0);
    }

    public void setTermsState(int state) {
        this.preferences.edit().putInt(TERMS, state).apply();
    }

    /**
     * Stores the app data and makes its URLs and keys current.
     */
    public void saveResponse(JSONObject response) {
        this.preferences.edit().putString(APP_DATA, response.toString()).apply();
        NetworkUtils.use(response);
    }

    /**
     * The saved app data, empty when none was saved.
     */
    public JSONObject getAppData() {
        try {
            return new JSONObject(this.preferences.getString(APP_DATA, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean isLocked() {
        return getAppData().optBoolean("locked");
    }

    public String getTokenGoogle() {
        return getAppData().optString("tokengoogle");
    }
}

package com.talvalia.cotomoviesapk;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * True when the key is there and its value is neither null nor empty.
     */
    public static boolean hasValue(JSONObject object, String key) {
        return object != null && !object.isNull(key) && !object.optString(key).isEmpty();
    }
}

package com.basic.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small persistent string cache, kept in the app's private SharedPreferences file "ACache".
 */
public class ACache {

    private static final String PREFS_NAME = "ACache";

    private final SharedPreferences prefs;

    private ACache(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static ACache get(Context context) {
        // Each call wraps the same file again. The application context keeps an activity from
        // being held.
        return new ACache(context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public void put(String key, String value) {
        // apply writes to disk asynchronously. A read right after still sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is stored under the key.
     */
    public String getAsString(String key) {
        return prefs.getString(key, null);
    }
}

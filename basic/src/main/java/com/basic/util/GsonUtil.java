package com.basic.util;

import com.google.gson.Gson;

public class GsonUtil {

    /**
     * Default settings, so null fields are left out when serialising.
     */
    private static final Gson GSON = new Gson();

    /**
     * One shared Gson; it is thread-safe.
     */
    public static Gson getGson() {
        return GSON;
    }
}

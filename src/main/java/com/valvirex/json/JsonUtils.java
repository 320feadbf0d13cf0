/*
 * Converts objects to and from JSON with one Gson instance in default settings, shared by all
 * callers; Gson is thread-safe.
 */
package com.valvirex.json;

import com.google.gson.Gson;

/**
 * Gson helpers.
 */
public final class JsonUtils {

    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}

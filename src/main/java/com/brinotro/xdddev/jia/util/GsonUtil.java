package com.brinotro.xdddev.jia.util;

import com.google.gson.Gson;

/**
 * Turns the JSON answers of the newadd, recruitment, toy and kindergarten pages into their beans
 * and back. A malformed answer throws gson's unchecked JsonSyntaxException.
 */
public class GsonUtil {

    // Gson is thread-safe, so one instance serves every caller.
    private static final Gson gson = new Gson();

    private GsonUtil() {
    }

    public static <T> T GsonToBean(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static String GsonString(Object object) {
        return gson.toJson(object);
    }
}

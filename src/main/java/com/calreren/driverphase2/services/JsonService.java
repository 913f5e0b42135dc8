/*
 * Gives network and model code one place to read reply JSON without null and type checks at every
 * call. getProperty walks nested keys, and the as* readers convert an element or return the
 * default. One static Gson instance serializes POST bodies and settings. Gson instances are
 * thread-safe, so request threads can share it.
 */
package com.calreren.driverphase2.services;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-tolerant readers for server JSON, and the Gson round trip used by the settings store.
 * A missing key, a JSON null or a value of the wrong kind gives null or the caller's default.
 */
public class JsonService {
    private static final Gson gson = new Gson();

    /**
     * Follows the keys of path from obj; null when obj is null or any step is missing.
     */
    public static JsonElement getProperty(JsonObject obj, String... path) {
        // Example: the path "a","b" on {"a":{"b":1}} gives 1, but on {"a":1} it gives null because
        // 1 is not an object; with no keys, obj itself comes back unless it is null.
        JsonElement element = obj;
        for (String key : path) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(key);
        }
        // A JSON null at the end of the path is reported as null, the same as a missing key.
        return exists(element) ? element : null;
    }

    public static boolean exists(JsonElement element) {
        return element != null && !element.isJsonNull();
    }

    public static JsonObject asJsonObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray asJsonArray(JsonElement element) {
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    public static String asString(JsonElement element, String defaultValue) {
        // Any primitive reads as text, so the number 5 gives "5"; objects and arrays give the
        // default.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : defaultValue;
    }

    public static boolean asBoolean(JsonElement element, boolean defaultValue) {
        // A string primitive is parsed, so any text other than "true", in any case, gives false
        // rather than the default.
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : defaultValue;
    }

    public static double asDouble(JsonElement element, double defaultValue) {
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int asInt(JsonElement element, int defaultValue) {
        try {
            // A string that is not a number, e.g. "abc", makes Gson throw NumberFormatException,
            // and the default is returned.
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long asLong(JsonElement element, long defaultValue) {
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsLong() : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Plain Gson: every field is written, @Expose or not.
     */
    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}

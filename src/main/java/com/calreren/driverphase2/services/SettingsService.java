package com.calreren.driverphase2.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calreren.driverphase2.DriverAnywhere;

/**
 * Service class that gives access to persisted settings
 */
public class SettingsService {
    public static String getAccessToken() {
        return load("authToken");
    }

    public static void setAccessToken(final String token) {
        save("authToken", token);
    }

    public static String getLastCompanyName() {
        return load("lastCompanyName");
    }

    public static void setLastCompanyName(final String lastCompanyName) {
        save("lastCompanyName", lastCompanyName);
    }

    public static String getLastUsername() {
        return load("lastUsername");
    }

    public static void setLastUsername(final String lastUsername) {
        save("lastUsername", lastUsername);
    }

    /**
     * The password for the silent re-login is kept in memory only, never written to storage.
     */
    private static String lastPassword = "";

    public static String getLastPassword() {
        return lastPassword;
    }

    public static void setLastPassword(final String lastPassword) {
        SettingsService.lastPassword = lastPassword == null ? "" : lastPassword;
        // removes a password that an earlier version stored in plain text
        save("lastPassword", (String) null);
    }

    public static boolean getRememberMe() {
        // A missing value loads as "", which gives false.
        return Boolean.valueOf(load("rememberMe"));
    }

    public static void setRememberMe(final Boolean rememberMe) {
        save("rememberMe", rememberMe);
    }

    private static SharedPreferences getPreferences() {
        // Every call uses the default preferences of the application context. There is no cache
        // here.
        return PreferenceManager.getDefaultSharedPreferences(DriverAnywhere.getApp().getApplicationContext());
    }

    /**
     * @param key key
     * @param value the string to save as value
     */
    protected static void save(final String key, final String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background. A null
        // value removes the key.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * @param key key
     * @param value an object that will be serialized to string using JsonService
     * @param <T> data type
     * null value will be saved as null
     */
    protected static <T> void save(final String key, final T value) {
        // String arguments resolve to the String overload and are stored raw. Every other type is
        // stored as JSON, so a String must be read with load(key), not load(key, String.class).
        save(key, value == null ? null : JsonService.toJson(value));
    }

    /**
     * @param key key
     * @param clazz class of the return type
     * @param <T> data type
     * @return deserialized value; or null if the value does not exist in storage
     */
    protected static <T> T load(final String key, final Class<T> clazz) {
        // Missing keys and removed keys both give null here.
        final String val = getPreferences().getString(key, null);
        if (val == null) {
            return null;
        }
        return JsonService.fromJson(val, clazz);
    }

    /**
     * @param key loads registered value from storage
     * @return the saved value or the default value (empty string)
     */
    protected static String load(final String key) {
        // A missing key and a stored "" cannot be told apart.
        return getPreferences().getString(key, "");
    }

    /**
     * @param key loads registered value from storage
     * @param defaultValue value returned if nothing is stored
     * @return the saved value from storage or the default specified value
     */
    protected static int loadInt(final String key, final int defaultValue) {
        final String val = load(key);
        if ("".equals(val)) {
            return defaultValue;
        }
        // Any stored text that is not a plain integer throws NumberFormatException here.
        return Integer.parseInt(val);
    }

    /**
     * @param key loads registered value from storage
     * @param defaultValue value returned if nothing is stored
     * @return the saved value from storage or the default specified value
     */
    protected static long loadLong(final String key, final long defaultValue) {
        final String val = load(key);
        if ("".equals(val)) {
            return defaultValue;
        }
        // Same rule as loadInt: non-numeric text throws NumberFormatException.
        return Long.parseLong(val);
    }

    /**
     * @param key loads registered value from storage
     * @param defaultValue value returned if nothing is stored
     * @return the saved value from storage or the default specified value
     */
    protected static boolean loadBoolean(final String key, final boolean defaultValue) {
        final String val = load(key);
        if ("".equals(val)) {
            return defaultValue;
        }
        // boolean parser will return false for everything that is not "true"
        return Boolean.parseBoolean(val);
    }
}

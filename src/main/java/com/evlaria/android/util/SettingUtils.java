/*
 * Static helpers that look up the default SharedPreferences on every call and read or write one
 * boolean, int or long under a key. The getters return the given default when the key is absent.
 * Writes use commit, which stores synchronously before returning, so a get right after a save sees
 * the new value.
 */
package com.evlaria.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes settings in the default SharedPreferences, where the preference screens keep
 * their values and listen for changes.
 */
public final class SettingUtils {

    private SettingUtils() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean get(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static int get(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void save(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static void save(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void save(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }
}

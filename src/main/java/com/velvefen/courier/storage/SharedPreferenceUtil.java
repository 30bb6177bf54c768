/*
 * Wraps one private preferences file named courier, fetched from the application on each call,
 * behind static string and boolean accessors. Writes use apply, so they land in memory at once and
 * reach disk in the background.
 */
package com.velvefen.courier.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvefen.courier.application.VelvefenApplication;

public class SharedPreferenceUtil {

    private static SharedPreferences preferences() {
        return VelvefenApplication.getInstance().getSharedPreferences("courier", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // An absent key yields an empty string rather than null.
        return preferences().getString(key, "");
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    /** Clears the stored login; settings and agreements stay. */
    public static void logout() {
        preferences().edit().remove("token").remove("user").remove("user_tel").apply();
    }
}

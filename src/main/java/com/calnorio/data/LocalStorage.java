/*
 * Holds one app-private SharedPreferences store in a static field set by the constructor; the
 * static accessors read, edit or wipe it, so an instance must be created first.
 */
package com.calnorio.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {

    private static final String PREFS_NAME = "nucleusData";
    private static SharedPreferences settings;

    public LocalStorage(Application app) {
        settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences get() {
        return settings;
    }

    public static SharedPreferences.Editor edit() {
        return settings.edit();
    }

    public static void clear() {
        // apply() commits the wipe asynchronously.
        settings.edit().clear().apply();
    }
}

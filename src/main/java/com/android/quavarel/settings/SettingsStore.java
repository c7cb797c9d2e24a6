package com.android.quavarel.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings that the library keeps for itself, in its own preferences file.
 */
public class SettingsStore {
    private static final String FILE = "quavarel_settings";
    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context);
    }

    public void putExtraBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getExtraBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}

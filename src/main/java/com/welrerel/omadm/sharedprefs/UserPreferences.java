/*
 * Stores arbitrary boolean user options in a private SharedPreferences file, with two public key
 * constants for known notification flags. Writes commit immediately through one editor kept from
 * construction, and reset() removes every key so later reads fall back to the caller's default.
 */
package com.welrerel.omadm.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.quavarel.util.Logger2;

/**
 * Handles the different user options
 */

public class UserPreferences {
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor editor;

    private static final String TAG = "UserPreferences";

    public static final String HUAWEI_PROTECTEDAPPS_NOTIFY = "huawei_protectedapps_notify";
    public static final String OPTIONAL_PERMISSIONS_NOTIFY = "optional_permissions_notify";


    public UserPreferences(Context context) {
        userPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = userPrefs.edit();
    }

    public boolean getBoolean(String preferenceKey, boolean defaultValue) {
            return userPrefs.getBoolean(preferenceKey, defaultValue);
    }

    /**
     * Commits synchronously, so the value is persisted when the call returns.
     */
    public void putBoolean(String preferenceKey, boolean value) {
        editor.putBoolean(preferenceKey, value);
        editor.commit();
    }

    public void reset() {
        Logger2.logTagged(TAG,"Clear: UserPreferences");
        // clear() removes every key in this file, including ones not named by the constants above,
        // after which getBoolean returns whatever default the caller passes.
        editor.clear();
        editor.commit();
    }
}

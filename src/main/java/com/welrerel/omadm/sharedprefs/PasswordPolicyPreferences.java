/*
 * Persists four password-policy values in a private SharedPreferences file named after TAG,
 * reading each with a default of 0 and writing each synchronously. The single editor made in the
 * constructor is reused by every setter. reset() writes 0 to all four keys, so afterwards the
 * getters return the same values as if nothing had ever been stored.
 */
package com.welrerel.omadm.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.quavarel.util.Logger2;

public class PasswordPolicyPreferences {

    private SharedPreferences sharedPrefs;
    /**
     * Shared by all setters; each put is committed at once, so no write waits for a later call.
     */
    private SharedPreferences.Editor prefsEditor;

    public static final String TAG = "PasswordPolicyPreferences";

    public static final String MAX_FAILED_PASS_FOR_WIPE = "max_attempts";
    public static final String MAX_TIME_TO_LOCK = "max_autolock";
    public static final String PASS_MIN_LENGTH = "code_min_length";
    public static final String PASS_QUALITY = "code_quality";

    public PasswordPolicyPreferences(Context context) {
        sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();
    }

    public int getMaximumFailedPasswordsForWipe() {
       // 0 is returned both when the key was never written and after reset(), so callers cannot
       // tell the two apart.
       return sharedPrefs.getInt(MAX_FAILED_PASS_FOR_WIPE, 0);
    }

    public long getMaximumTimeToLock() {
       // Stored as a long, unlike the other three int values, so it must be read with getLong;
       // reading this key with getInt would throw ClassCastException.
       return sharedPrefs.getLong(MAX_TIME_TO_LOCK, 0);
    }

    public int getPasswordMinimumLength() {
       return sharedPrefs.getInt(PASS_MIN_LENGTH, 0);
    }

    public int getPasswordQuality() {
       return sharedPrefs.getInt(PASS_QUALITY, 0);
    }

    public void reset() {
        Logger2.logMessage("Resetting password policies");

        // Each setter commits on its own, so reset performs four synchronous writes rather than
        // one.
        setMaximumFailedPasswordsForWipe(0);
        setMaximumTimeToLock(0);
        setPasswordMinimumLength(0);
        setPasswordQuality(0);

    }

    public void setMaximumFailedPasswordsForWipe(int maxFailedPasswords) {
        prefsEditor.putInt(MAX_FAILED_PASS_FOR_WIPE, maxFailedPasswords);
        prefsEditor.commit();
    }

    public void setMaximumTimeToLock(long timeToLock) {
        prefsEditor.putLong(MAX_TIME_TO_LOCK, timeToLock);
        prefsEditor.commit();
    }

    public void setPasswordMinimumLength(int minLength) {
        prefsEditor.putInt(PASS_MIN_LENGTH, minLength);
        prefsEditor.commit();
    }

    public void setPasswordQuality(int quality) {
        prefsEditor.putInt(PASS_QUALITY, quality);
        prefsEditor.commit();
    }

}

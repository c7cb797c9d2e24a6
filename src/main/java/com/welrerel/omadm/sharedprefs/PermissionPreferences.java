/*
 * Records in a private SharedPreferences file whether each of three permission groups has been
 * requested and whether the terms and conditions were accepted. Groups are chosen by an integer
 * code: 0, 1 and 3 map to their own keys, while any other code reads as false and is ignored on
 * write. Setters write asynchronously with apply(), while reset() clears all four flags together
 * with a synchronous commit().
 */
package com.welrerel.omadm.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionPreferences {

    private SharedPreferences sharedPrefs;
    /**
     * Not created in the constructor; each writer takes a fresh editor before putting values, so
     * no pending edit carries over between calls.
     */
    private SharedPreferences.Editor prefsEditor;

    private static final String TAG = "PermissionPreferences";

    private static final String REQUESTED_MANDATORY = "requested_mandatory";
    private static final String REQUESTED_OPTIONAL = "requested_optional";
    private static final String REQUESTED_MANDATORY_INACT = "requested_mandatory_inact";
    private static final String CHECKED_TERMS_N_CONDITIONS = "checked_tnc";

    public PermissionPreferences(Context context) {
        sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public boolean getCheckedTermsNConditions() {
        return sharedPrefs.getBoolean(CHECKED_TERMS_N_CONDITIONS, false);
    }

    public boolean getRequested(int Perm) {
        boolean hasRequested = false;
        // A code outside 0, 1 and 3, such as 2, matches no case and leaves the result false, the
        // same as a group never requested.
        switch (Perm) {
            case 0:
                hasRequested = sharedPrefs.getBoolean(REQUESTED_MANDATORY, false);
                break;
            case 1:
                hasRequested = sharedPrefs.getBoolean(REQUESTED_OPTIONAL, false);
                break;
            case 3:
                hasRequested = sharedPrefs.getBoolean(REQUESTED_MANDATORY_INACT, false);
                break;
        }
        return hasRequested;
    }

    public void reset() {

        // All four flags go into one editor and one commit, so they are written together and the
        // call returns only after the write.
        prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean(REQUESTED_OPTIONAL, false);
        prefsEditor.putBoolean(REQUESTED_MANDATORY, false);
        prefsEditor.putBoolean(REQUESTED_MANDATORY_INACT, false);
        prefsEditor.putBoolean(CHECKED_TERMS_N_CONDITIONS, false);
        prefsEditor.commit();
    }

    public void setCheckedTermsNConditions(boolean hasRequest) {
        prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean(CHECKED_TERMS_N_CONDITIONS, hasRequest);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefsEditor.apply();
    }

    public void setRequested(int Perm, boolean hasRequest) {
        prefsEditor = sharedPrefs.edit();

        switch (Perm) {
            case 0:
                prefsEditor.putBoolean(REQUESTED_MANDATORY, hasRequest);
                break;
            case 1:
                prefsEditor.putBoolean(REQUESTED_OPTIONAL, hasRequest);
                break;
            case 3:
                prefsEditor.putBoolean(REQUESTED_MANDATORY_INACT, hasRequest);
                break;
            // An unknown code returns before apply(), so the fresh editor is dropped and nothing
            // is stored.
            default:
                return;
        }
        prefsEditor.apply();
    }

}

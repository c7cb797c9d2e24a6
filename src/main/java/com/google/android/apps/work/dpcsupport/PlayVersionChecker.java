/*
 * Compares the installed versionCode of the Play Store and Play Services against required minimums
 * and logs the outcome. Each method returns true when the actual version is at least the required
 * one, and lets NameNotFoundException propagate when the package is absent. DeviceProvisioner
 * checks the store first and checks Play Services only after the store is ready.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Block and tackle package version check operations on the device.
 *
 */
class PlayVersionChecker {

    static final int PLAY_STORE_MIN_VERSION = 80711100;

    static final int PLAY_SERVICES_MIN_VERSION = 11200000;

    static final String PLAY_SERVICES_VERSION_NAME = "11.4.0";

    private PackageManager packageManager;

    PlayVersionChecker(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Throws NameNotFoundException when Play Services is absent, which DeviceProvisioner reports
     * as PLAY_SERVICES_NOT_FOUND. The required version is the larger of PLAY_SERVICES_MIN_VERSION
     * and GOOGLE_PLAY_SERVICES_VERSION_CODE, so raising either one raises the requirement.
     */
    boolean isPlayServicesUpToDate() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
        int actualVersion = packageInfo.versionCode;
        int requiredVersion = Math.max(PLAY_SERVICES_MIN_VERSION,
                com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        String prefix = String.format("Play Services required version %d, actual version %d.",
                requiredVersion, actualVersion);
        if (actualVersion >= requiredVersion) {
            Log.d("dpcsupport", String.valueOf(prefix).concat(" Does not need update."));
            return true;
        }
        Log.d("dpcsupport", String.valueOf(prefix).concat(" Needs update."));
        return false;
    }

    /**
     * The Play Store requirement is the fixed PLAY_STORE_MIN_VERSION, with no client-library term.
     * For example, an installed versionCode equal to the constant passes, and one lower by 1 needs
     * an update.
     */
    boolean isPlayStoreUpToDate() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending", 0);
        int actualVersion = packageInfo.versionCode;
        String str = "Play Store required version %d, actual version %d.";
        int requiredVersion = PLAY_STORE_MIN_VERSION;
        String prefix = String.format(str, requiredVersion, actualVersion);
        if (actualVersion >= requiredVersion) {
            Log.d("dpcsupport", String.valueOf(prefix).concat(" Does not need update."));
            return true;
        }
        Log.d("dpcsupport", String.valueOf(prefix).concat(" Needs update."));
        return false;
    }
}

/*
 * Applies application restrictions carried in incoming Messages through DevicePolicyManager,
 * acting as the admin component stored in private SharedPreferences. The static enable and disable
 * methods write or clear that stored component. handleMessage re-reads it for every message, so a
 * disabled proxy ignores messages without holding any state of its own. A message is applied only
 * when its sending UID includes com.android.vending and that package carries one of the
 * PlayStoreSignatures values.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import java.util.Arrays;

/**
 * Handler for messages from Play for setting application restrictions.
 *
 * Handles messages sent from {@link ManagedConfigurationsProxy} and sets application restrictions
 * on the given package. Protects against unauthorized setting of application restrictions by
 * checking caller is Play Store.
 */
@TargetApi(21)
class ManagedConfigurationsProxyHandler extends Handler {

    private static final String PREFS_NAME =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";

    /**
     * Holds the flattened ComponentName. A missing or null value means the proxy is disabled.
     */
    private static final String PREF_ADMIN_COMPONENT = "managed_configurations_admin_component";

    /**
     * Keys read from the message data bundle in handleMessage.
     */
    @VisibleForTesting
    static final String EXTRA_PACKAGE_NAME = "packageName";

    @VisibleForTesting
    static final String EXTRA_APPLICATION_RESTRICTIONS = "applicationRestrictions";

    private final Context context;

    ManagedConfigurationsProxyHandler(Context context) {
        this.context = context;
    }

    /**
     * Passing null to putString removes the key, so getAdminComponent then falls back to its null
     * default.
     */
    static void disable(Context context) {
        saveAdminComponent(context, null);
        Log.i("dpcsupport", "Disabled application restrictions proxy.");
    }

    static void enable(Context context, ComponentName adminComponent) {
        saveAdminComponent(context, adminComponent.flattenToString());
        Log.i("dpcsupport", "Enabled application restrictions proxy.");
    }

    /**
     * ComponentName.unflattenFromString returns null for a malformed string, so a corrupt stored
     * value also behaves as disabled.
     */
    private ComponentName getAdminComponent() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String flattened = prefs.getString(PREF_ADMIN_COMPONENT, null);
        return flattened != null ? ComponentName.unflattenFromString(flattened) : null;
    }

    /**
     * Makes two checks: some package sharing the UID must be com.android.vending, then the
     * installed com.android.vending must carry a known signature. getPackagesForUid returns null
     * for an unknown UID, which counts as not Play Store, and Arrays.toString then logs "null".
     */
    private boolean isCallerPlayStore(int callerUid) {
        PackageManager packageManager = context.getPackageManager();
        String[] callerPackages = packageManager.getPackagesForUid(callerUid);
        boolean isFromPlayStore = false;

        if (callerPackages != null) {
            for (String packageName : callerPackages) {
                if (packageName.equals("com.android.vending")) {
                    isFromPlayStore = true;
                }
            }
        }

        String errorMsg;
        if (!isFromPlayStore) {
            String packageList = Arrays.toString(callerPackages);
            errorMsg = new StringBuilder(32 + String.valueOf(packageList).length()).append(
                "Proxy caller ").append(packageList).append(" is not Play Store.").toString();
        } else {
            Signature[] signatures;

            try {
                signatures = packageManager.getPackageInfo("com.android.vending",
                        PackageManager.GET_SIGNATURES).signatures;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing Play Store after the UID matched throws instead of returning false, so
                // the exception escapes handleMessage.
                throw new IllegalStateException("Play Store signature not found.");
            }

            boolean signatureMatch = false;
            // Any single matching signature is enough to accept the caller.
            for (Signature signature : signatures) {
                if (signature.equals(PlayStoreSignatures.PRODUCTION)
                         || signature.equals(PlayStoreSignatures.ALTERNATE)) {
                    signatureMatch = true;
                    break;
                }
            }

            if (signatureMatch) {
                return true;
            }

            errorMsg = "Play Store signature doesn't match.";
        }

        // If we make it this far, we know something went wrong.
        Log.w("dpcsupport", errorMsg);
        return false;
    }

    /**
     * commit writes synchronously, so the new state is persisted before enable or disable logs and
     * returns.
     */
    private static void saveAdminComponent(Context context, String flattenedComponentName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PREF_ADMIN_COMPONENT, flattenedComponentName)
                .commit();
    }

    /**
     * A null package name or bundle throws IllegalArgumentException out of handleMessage.
     * Otherwise the bundle is set as the package's restrictions through the stored admin.
     */
    private void setRestrictions(ComponentName adminComponent, String packageName,
                                 Bundle applicationRestrictions) {
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        }
        if (applicationRestrictions == null) {
            throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setApplicationRestrictions(adminComponent, packageName,
                applicationRestrictions);

        // packageName is non-null here, so only an empty name falls to the bare prefix.
        String packageNameText = String.valueOf(packageName);
        Log.d("dpcsupport",
                packageNameText.length() != 0
                        ? "Application restrictions set for package ".concat(packageNameText)
                        : new String("Application restrictions set for package "));
    }

    /**
     * The order matters: the disabled check first, then the caller check, then applying the
     * restrictions. msg.sendingUid is filled in by the framework for the sender.
     */
    @Override
    public void handleMessage(Message msg) {
        ComponentName adminComponent = getAdminComponent();
        if (adminComponent == null) {
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");
            return;
        }

        // Protect against unauthorized calls of setApplicationRestrictions by checking that sender
        // is Play Store. This is done by inspecting the sending UID that is received from the
        // framework. After validating the UID, the Play Store signature is also checked as an
        // extra protection.
        if (!isCallerPlayStore(msg.sendingUid)) {
            return;
        }

        // Missing extras come back as null and are rejected by setRestrictions.
        setRestrictions(adminComponent, msg.getData().getString(EXTRA_PACKAGE_NAME),
                msg.getData().getBundle(EXTRA_APPLICATION_RESTRICTIONS));
    }
}

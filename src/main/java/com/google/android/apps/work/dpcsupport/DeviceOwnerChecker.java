package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

/**
 * Tells whether this app is device owner or profile owner, and what that allows.
 */
class DeviceOwnerChecker {

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    DeviceOwnerChecker(Context context) {
        this.context = context;
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    boolean isDeviceOwner() {
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    boolean isProfileOwner() {
        return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }

    boolean isDeviceOrProfileOwner() {
        return isDeviceOwner() || isProfileOwner();
    }

    /**
     * Play Services is a package of the whole device: only a device owner may have the Play Store
     * update it, through install sessions (API 21 and later).
     */
    boolean canUpdatePlayServices() {
        return Build.VERSION.SDK_INT >= 21 && isDeviceOwner();
    }
}

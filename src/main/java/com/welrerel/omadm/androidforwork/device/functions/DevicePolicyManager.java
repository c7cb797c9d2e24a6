/*
 * Adapts the platform DevicePolicyManager to the DevicePolicyManagement interface, with most calls
 * bound to this app's DeviceAdminReceiver component. Each method compares SDK_INT with the level
 * where the platform call first appeared. Below that level it does nothing or returns a fixed
 * fallback: false, 0, an empty string, null, or true for the backup query. A few methods take an
 * admin argument from the caller instead of the stored one. The constructor sets the context,
 * manager and admin, and nothing else changes afterwards.
 */
package com.welrerel.omadm.androidforwork.device.functions;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.androidforwork.inter.DevicePolicyManagement;

import java.util.List;

public class DevicePolicyManager implements DevicePolicyManagement {
    private static final String TAG = "DevicePolicyManager";

    private Context context = null;
    /**
     * Fully qualified because this class's own name hides android.app.admin.DevicePolicyManager.
     */
    private android.app.admin.DevicePolicyManager devicePolicyManager;
    private ComponentName admin;

    public DevicePolicyManager(Context context) {
        this.context = context;
        devicePolicyManager = (android.app.admin.DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(context, DeviceAdminReceiver.class);
    }

    @Override
    public void addUserRestriction(String key) {
        // Below API 21 the restriction is silently skipped, and callers get no signal.
        if (Build.VERSION.SDK_INT >= 21) {
            this.devicePolicyManager.addUserRestriction(this.admin, key);
        }
    }

    @Override
    public void clearUserRestriction(String key) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.devicePolicyManager.clearUserRestriction(this.admin, key);
        }
    }

    @Override
    public void enableSystemApp(ComponentName admin, String packageName) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Uses the caller's admin component, not the stored admin field.
            this.devicePolicyManager.enableSystemApp(admin, packageName);
        }
    }

    @Override
    public CharSequence getDeviceOwnerLockScreenInfo() {
        if (Build.VERSION.SDK_INT >= 24) {
            return this.devicePolicyManager.getDeviceOwnerLockScreenInfo();
        }
        // Returns an empty string rather than null before API 24, so callers can treat the result
        // as text without a check.
        return "";
    }

    @Override
    public android.app.admin.DevicePolicyManager getParentProfileInstance() {
        if (Build.VERSION.SDK_INT >= 24) {
            return this.devicePolicyManager.getParentProfileInstance(this.admin);
        }
        // Null before API 24; callers must check before using the returned manager.
        return null;
    }

    @Override
    public int getPermissionGrantState(String packageName, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return this.devicePolicyManager.getPermissionGrantState(this.admin, packageName, permission);
        }
        // 0 matches the platform's PERMISSION_GRANT_STATE_DEFAULT, so older devices report the
        // default state.
        return 0;
    }

    @Override
    public int getPermissionPolicy() {
        if (Build.VERSION.SDK_INT >= 23) {
            return this.devicePolicyManager.getPermissionPolicy(this.admin);
        }
        // 0 matches the platform's PERMISSION_POLICY_PROMPT.
        return 0;
    }

    @Override
    public boolean isActivePasswordSufficient() {
        // Not guarded by a version check because this platform call predates every level tested in
        // this class.
        return this.devicePolicyManager.isActivePasswordSufficient();
    }

    @Override
    public boolean isApplicationHidden(String packageName) {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.devicePolicyManager.isApplicationHidden(this.admin, packageName);
        }
        return false;
    }

    @Override
    public boolean isPackageSuspended(String packageName) {
        boolean aBoolean = false;
        // The platform call declares NameNotFoundException for an unknown package; any exception
        // here leaves the result false.
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                aBoolean = this.devicePolicyManager.isPackageSuspended(this.admin, packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aBoolean;
    }

    @Override
    public void setAccountManagementDisabled(String accountType, boolean disabled) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.devicePolicyManager.setAccountManagementDisabled(this.admin, accountType, disabled);
        }
    }

    @Override
    public boolean setApplicationHidden(String packageName, boolean hidden) {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.devicePolicyManager.setApplicationHidden(this.admin, packageName, hidden);
        }
        return false;
    }

    @Override
    public void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.devicePolicyManager.setApplicationRestrictions(admin, packageName, settings);
        }
    }

    @Override
    public void setDeviceOwnerLockScreenInfo(CharSequence info) {
        if (Build.VERSION.SDK_INT >= 24) {
            this.devicePolicyManager.setDeviceOwnerLockScreenInfo(this.admin, info);
        }
    }

    /**
     * From API 28 the platform returns the packages it could not restrict; earlier releases get
     * null, not an empty list.
     */
    @Override
    public List<String> setMeteredDataDisabledPackages(ComponentName admin, List<String> packageNames) {
        if (Build.VERSION.SDK_INT >= 28) {
            return this.devicePolicyManager.setMeteredDataDisabledPackages(admin, packageNames);
        }
        return null;
    }

    @Override
    public String[] setPackagesSuspended(String[] packageNames, boolean suspended) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The returned array lists packages whose suspension state could not be changed; it is
            // null before API 24.
            return this.devicePolicyManager.setPackagesSuspended(this.admin, packageNames, suspended);
        }
        return null;
    }

    @Override
    public void setOrganizationID(String organizationID) {
        // The organization id API exists from Android 12 (API 31, S); on older releases only a log
        // line is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.devicePolicyManager.setOrganizationId(organizationID);
            Logger2.logWithContext(TAG, "OrganizationID set", this.context);
        } else {
            Logger2.logWithContext(TAG, "OrganizationID not set on android < 12", this.context);
        }
    }

    @Override
    public String getEnrollmentSpecificId() {
        String id = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String devicePolicyId = "AcmeDeviceMgmt|TestButActuallyForAllFlavors";
            // Always overwrites the organization id with this fixed value before reading, so the
            // returned id comes from it, whatever setOrganizationID stored earlier.
            this.devicePolicyManager.setOrganizationId(devicePolicyId);
            id = this.devicePolicyManager.getEnrollmentSpecificId();
            // The platform returns an empty id when no organization id is in effect, so an empty
            // result is logged.
            if (id.equals("")) {
                Logger2.logWithContext(TAG, "enrollment specific ID is empty, is the organization id set?", this.context);
            }
        } else {
            Logger2.logWithContext(TAG, "getEnrollmentSpecificId fails on android < 12", this.context);
        }
        return id;
    }

    @Override
    public boolean setPermissionGrantState(String packageName, String permission, int grantState) {
        Logger2.logDebug(TAG, "setPermissionGrantState: " + packageName + ", " + permission + ", " + grantState, this.context);
        boolean b = false;

        PackageManager manager = this.context.getPackageManager();
        boolean permissionAvailable = false;
        try {
            // Confirms the permission is defined on this device before asking the platform; for
            // example, a name no package declares throws NameNotFoundException, and the method
            // returns false without changing any grant.
            PermissionInfo info = manager.getPermissionInfo(permission, 0);
            Logger2.log("Permissions", "Found: " + permission);
            Logger2.log("Permissions", "In package: " + info.packageName);
            permissionAvailable = true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.log("Permissions", "Not found " + permission);
        }

        try {
            if (permissionAvailable && Build.VERSION.SDK_INT >= 23) {
                b = this.devicePolicyManager.setPermissionGrantState(this.admin, packageName, permission, grantState);
            }
        } catch (IllegalArgumentException exception) {
            Logger2.logError(TAG, "SOmehting went wrong setting it");
            Logger2.logWithContext(TAG, exception.getMessage(), this.context);
        }

        return b;
    }

    @Override
    public void setPermissionPolicy(int policy) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.devicePolicyManager.setPermissionPolicy(this.admin, policy);
        }
    }

    @Override
    public Bundle getUserRestrictions() {
        if (Build.VERSION.SDK_INT >= 24) {
            return this.devicePolicyManager.getUserRestrictions(this.admin);
        }
        return null;
    }

    @Override
    public void setUserRestriction(String key, boolean restrict) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Folds add and clear into one call: true adds the restriction, false clears it.
            if (restrict) {
                this.devicePolicyManager.addUserRestriction(this.admin, key);
            } else {
                this.devicePolicyManager.clearUserRestriction(this.admin, key);
            }
        }
    }

    @Override
    public void clearDeviceOwnerApp(String packageName) {
        if (Build.VERSION.SDK_INT >= 21) {
            // Clears device ownership for this app's own package name, taken from the context.
            this.devicePolicyManager.clearDeviceOwnerApp(this.context.getPackageName());
        }
    }

    @Override
    public boolean getDisallowScreenCapture() {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.devicePolicyManager.getScreenCaptureDisabled(this.admin);
        }
        return false;
    }

    @Override
    public void setDisallowScreenCapture(boolean disable) {
        if (Build.VERSION.SDK_INT >= 21) {
            this.devicePolicyManager.setScreenCaptureDisabled(this.admin, disable);
        }
    }

    @Override
    public boolean getDisallowBackupService() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Reports whether the backup service is enabled; on releases before API 26 it returns
            // true.
            return this.devicePolicyManager.isBackupServiceEnabled(this.admin);
        }
        return true;
    }

    @Override
    public void setBackupServiceEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= 26) {
            this.devicePolicyManager.setBackupServiceEnabled(this.admin, enabled);
        }
    }

    @Override
    @RequiresApi(api = 21)
    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        return this.devicePolicyManager.getApplicationRestrictions(admin, packageName);
    }
}

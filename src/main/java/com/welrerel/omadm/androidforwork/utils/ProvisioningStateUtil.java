/*
 * Answers provisioning and ownership questions through the platform DevicePolicyManager and
 * applies owner-level policy: the lock task allowlist, the accounts the store package may use,
 * runtime permission grant states, user restrictions, hidden apps, deactivation and delayed
 * relaunches of this app. Most policy writes go through the app's own wrapper class, also named
 * DevicePolicyManager, under the device.functions package, while the read-only ownership checks
 * query the platform service directly. Methods that write owner-only policy generally assume the
 * app is already device owner or profile owner, and several check isDPCDeviceOwner or
 * isProfileOwner first to choose a branch. Persistent state lives outside this class, in
 * PermissionsPolicyDB and the "ActivationState" shared preferences.
 */
package com.welrerel.omadm.androidforwork.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import com.android.quavarel.device.utils.DeviceChecks;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.db.PermissionsPolicy;
import com.welrerel.omadm.db.PermissionsPolicyDB;
import com.welrerel.omadm.security.UserPermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Utilities to determine the current Provisioning state.
 */
public class ProvisioningStateUtil {

    /**
     * Action strings compared in isProvisioningAllowed; they carry the same values as the
     * platform's device-owner and profile provisioning actions.
     */
    public static final String ACTION_PROVISION_MANAGED_DEVICE =
        "android.app.action.PROVISION_MANAGED_DEVICE";
    public static final String ACTION_PROVISION_MANAGED_PROFILE =
        "android.app.action.PROVISION_MANAGED_PROFILE";
    /**
     * Log tag used by most Logger2 calls here; a few calls pass their own literal tags such as
     * "Location" or "AppProcess".
     */
    public static final String TAG = ProvisioningStateUtil.class.getSimpleName();

    /**
     * Private so that the class is never instantiated; every member is static.
     */
    private ProvisioningStateUtil() {
    }

    /**
     * Account type strings: MANAGED_ACNT is used to look up work accounts and to block their
     * management, and GOOGLE_ACNT is re-enabled for management in setManagedOnlyAllowedAccount.
     */
    public interface accountTypes {
        String MANAGED_ACNT = "com.google.work";
        String GOOGLE_ACNT = "com.google";
    }

    /**
     * Check to see if this version is at least {@code
     * Build.VERSION_CODES.M}.
     */
    public static boolean versionIsAtLeastM() {
        // The ownership and lock task checks below return false under this API level instead of
        // calling methods the platform lacks there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean versionIsAtLeastN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Checks to see if the device has been provisioned.
     */
    public static boolean isDeviceProvisioned(Context context) {
        // A missing setting falls back to 0, so a device with no value recorded counts as not
        // provisioned.
        final int deviceProvisionedSetting =
            Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0);
        return (deviceProvisionedSetting != 0);
    }

    /**
     * Allows lock task for all system apps and this app, then checks whether this app may use
     * lock task.
     *
     * @return true if your application can use lock task.
     */
    public static boolean isLockTaskPermitted(final Context context) {
        // Below M no allowlist is written at all and the answer is false.
        if (!versionIsAtLeastM()) {
            return false;
        }
        final ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
        final DevicePolicyManager mgr =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String packageName = context.getPackageName();

        // MATCH_SYSTEM_ONLY limits the list to apps installed in the system image, so
        // user-installed apps never enter the allowlist.
        List<ApplicationInfo> installedApps=context.getPackageManager().getInstalledApplications(PackageManager.MATCH_SYSTEM_ONLY);

        int sizeSys =
            installedApps.size();
        int k=0;
        // One slot more than the system app count, so the final slot holds this app's package;
        // with 120 system apps the array has 121 entries and index 120 is this package.
        String[] temparr = new String[sizeSys+1];
        for (ApplicationInfo applicationInfo : installedApps) {
            Logger2.info("SystemApp", "System App util: " + applicationInfo.packageName, context);
            temparr[k]=applicationInfo.packageName;
            k++;
        }
        temparr[k] = context.getPackageName();

        // This call replaces the whole allowlist rather than adding to it, so any packages allowed
        // earlier are dropped unless they are system apps or this app.
        mgr.setLockTaskPackages(admin, temparr);
        // Checked after the write, so the result reports whether the platform accepted this app
        // into the list just set.
        return mgr.isLockTaskPermitted(packageName);
    }

    public static boolean isDPCDeviceOwner(final Context context) {
        if (!versionIsAtLeastM()) {
            return false;
        }
        final DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String dpcPackageName = context.getPackageName();
        // Only this app's package is tested; another app being device owner still yields false.
        return devicePolicyManager.isDeviceOwnerApp(dpcPackageName);
    }

    /**
     * Checks if any active admin is the device owner or a profile owner.
     *
     * @param context context of app.
     */
    public static boolean isManaged(Context context) {
        final DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getActiveAdmins gives null when no admin is active, which is treated as unmanaged.
        final List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (activeAdmins == null) {
            return false;
        } else {
            // Returns true on the first active admin whose package is device owner or profile
            // owner, whether or not that package is this app.
            for (ComponentName admin : activeAdmins) {
                String packageName = admin.getPackageName();
                if (devicePolicyManager.isDeviceOwnerApp(packageName) ||
                    devicePolicyManager.isProfileOwnerApp(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if this app is the profile owner.
     *
     * @param context The context of the app.
     * @return true if this app is the profile owner.
     */
    public static boolean isProfileOwner(final Context context) {
        if (!versionIsAtLeastM()) {
            return false;
        }
        final DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String dpcPackageName = context.getPackageName();
        Logger2.debug(TAG, "Package Name: " + dpcPackageName, context);
        // The profile-owner query runs once for the log and again for the return value.
        Logger2.debug(TAG, "Package ProfileOwner: "
            + devicePolicyManager.isProfileOwnerApp(dpcPackageName), context);
        return devicePolicyManager.isProfileOwnerApp(dpcPackageName);
    }

    /**
     * Check whether your application is currently the profile owner or device owner.
     *
     * @param context The context of the app.
     * @return true if your application is the profile owner or device owner.
     */
    public static boolean isManagedByTestDPC(final Context context) {
        if (!versionIsAtLeastM()) {
            return false;
        }
        final DevicePolicyManager devicePolicyManager =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String dpcPackageName = context.getPackageName();

        // Profile owner is checked first and device owner second; either one makes the result
        // true.
        boolean isDPCOwner = devicePolicyManager.isProfileOwnerApp(dpcPackageName);
        isDPCOwner = isDPCOwner || devicePolicyManager.isDeviceOwnerApp(dpcPackageName);

        return isDPCOwner;
    }

    /**
     * Check if a device is not provisioned and not managed, and is therefore something that needs
     * to be provisioned.
     */
    public static boolean isDeviceUnprovisionedAndNoDeviceOwner(final Context context) {
        // Both must hold: for example a provisioned setting of 0 and no owning admin gives true,
        // while a provisioned device or any owning admin gives false.
        return (!isDeviceProvisioned(context) && !isManaged(context));
    }

    /**
     * Check if the provisioning of a device or profile is allowed.
     *
     * @param action the provisioning action to be checked.
     * @param context the Context of the application.
     * @return true if the action is allowed on this device.
     */
    public static boolean isProvisioningAllowed(Context context, String action) {
        // Device-owner provisioning needs M plus an unprovisioned, unowned device; profile
        // provisioning needs only M; any other action, including null, is refused.
        if (ProvisioningStateUtil.ACTION_PROVISION_MANAGED_DEVICE.equals(action)) {
            Logger2.logAfw("Checking if allowed device owner: " +
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ProvisioningStateUtil.isDeviceUnprovisionedAndNoDeviceOwner(context)));
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                isDeviceUnprovisionedAndNoDeviceOwner(context);
        } else if (ProvisioningStateUtil.ACTION_PROVISION_MANAGED_PROFILE.equals(action)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
        return false;
    }

    /**
     * Only acts on Samsung devices that are not running as profile owner, handing the default
     * location permission setup to BaseEnterpriseInfo; exceptions are logged and swallowed so
     * callers continue.
     */
    public static void defaultLocationPermissions(Context context) {

        Logger2.info("Location", "We are admin mode", context);
        if (!DeviceChecks.isSamsungDevice()) {
            return;
        }
        try {
            if (!isProfileOwner(context)){
                Logger2.info("Location", "We are not work profile", context);
                BaseEnterpriseInfo.getInstance(context).defaultLocationPermissionSamsung(context.getPackageName());
            }
        } catch(Exception e)
        {
            Logger2.info("Location", "Exception message: "+e.getMessage(), context);
            Logger2.info("Location", "Exception cause: "+e.getCause(), context);
        }
    }

    public static void disableLocationPermissions(Context context) {

        // The app's wrapper, not the platform class, so its grant and policy methods are called
        // here with plain integers.
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager dpm =
                new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        String packageName = context.getPackageName();
        Logger2.info("Policy iss", "Policy: "+dpm.getPermissionPolicy(), context);
        String[] optional_permissions = context.getResources().getStringArray(R.array.optional_permissions);
        // Only permissions in the optional_permissions resource array that UserPermission marks as
        // user-only are touched; the rest keep their current state.
        for (final String permission : optional_permissions) {
            // deny the user only permission, then set it back to the default state
            if (UserPermission.isUserOnlyPermission(context, permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On the platform, 2 is the denied grant state and 0 the default state: the
                    // permission is first revoked, then released so the user can change it, and it
                    // stays revoked until they do.
                    dpm.setPermissionGrantState(packageName, permission, 2);
                    dpm.setPermissionGrantState(packageName,permission,0);
                }
            }
        }

        // Policy 0 is the platform's prompt policy, so later permission requests from apps ask the
        // user rather than being granted or denied automatically.
        dpm.setPermissionPolicy(0);
    }

    public static void disableLocationPermissionsUsingSamsung(Context context) {
        // Delegates wholly to BaseEnterpriseInfo for this app's package.
        BaseEnterpriseInfo.getInstance(context).grantRuntimePermissionStandard(context.getPackageName());
    }

    /**
     * Runs one ping to a fixed host through the system ping binary and returns the round trip in
     * whole milliseconds, or -1 when the process fails, exits non-zero, throws, or prints no time.
     */
    private static int pingYoutube() {
        int time = -1;
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 youtube.com");
            // Waiting for exit first means the output is read only after the ping has finished.
            int mExitValue = mIpAddrProcess.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
            if (mExitValue == 0) {
                while (in.ready()) {
                    String line = in.readLine();
                    if (line.contains("time=")) {
                        // The number lies between "time=" and one character before "ms", which
                        // drops the space; "time=23.4 ms" yields "23.4", which the int cast
                        // truncates to 23.
                        time = (int)Double.parseDouble(line.substring(line.indexOf("time=")+5,line.indexOf("ms")-1));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;

    }

    /**
     * Same routine as pingYoutube with a different host; LaunchDPCAfterPingTest treats the network
     * as reachable when either one returns something other than -1.
     */
    private static int pingWhatsapp() {
        int time = -1;
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        try {
            Process mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 c3.whatsapp.net");
            int mExitValue = mIpAddrProcess.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(mIpAddrProcess.getInputStream()));
            if (mExitValue == 0) {
                while (in.ready()) {
                    String line = in.readLine();
                    if (line.contains("time=")) {
                        time = (int)Double.parseDouble(line.substring(line.indexOf("time=")+5,line.indexOf("ms")-1));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;

    }




    /**
     * Passing false re-enables account management for the GOOGLE_ACNT type; then, when exactly one
     * work account exists and no store account is yet set, the store is limited to that account,
     * while zero or several accounts are only logged.
     */
    public static void setManagedOnlyAllowedAccount(Context context) {
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager =
                new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        devicePolicyManager.setAccountManagementDisabled(accountTypes.GOOGLE_ACNT, false);
        final AccountManager accountManager = AccountManager.get(context);

        final Account[] gworkAccounts =
                accountManager.getAccountsByType(accountTypes.MANAGED_ACNT);
        if (gworkAccounts.length == 1 && !getOnlyStoreAccountAllowed(context)) {
            Logger2.info(TAG, "Set account to the only managed account", context);
            setAsOnlyAllowedAccount(context, gworkAccounts[0]);
        } else {
            Logger2.info(TAG, "The number of accounts is not 1, it is: " + gworkAccounts.length, context);
        }
    }

    /**
     * Copies the existing store restrictions so other keys survive and only allowed_accounts is
     * overwritten with the account name; a SecurityException, raised when the admin lacks owner
     * rights, is logged and the restriction is not applied.
     */
    @RequiresApi(api = 21)
    public static void setAsOnlyAllowedAccount(final Context context,
                                       final Account account) {
        final com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager m =
                new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
        Bundle r = m.getApplicationRestrictions(admin, "com.android.vending");
        Bundle newr = new Bundle(r);
        newr.putString("allowed_accounts", account.name);

        try {
            m.setApplicationRestrictions(admin, "com.android.vending", newr);
        } catch (SecurityException e) {
            Logger2.info(TAG, "Admin is not owner", context);
        }
    }

    /**
     * True only when the store restrictions hold a non-empty allowed_accounts value; null or an
     * empty string gives false.
     */
    @RequiresApi(api = 21)
    public static boolean getOnlyStoreAccountAllowed(Context context) {
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager m =
                new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
        Bundle r = m.getApplicationRestrictions(admin, "com.android.vending");
        String allowed_accounts = r.getString("allowed_accounts");

        return allowed_accounts != null && !allowed_accounts.isEmpty();
    }

    /**
     * Device owner gets four user restrictions, including DISALLOW_ADD_USER; any other caller gets
     * three; unlike the two-argument overload this one leaves account management settings alone.
     */
    public static void applyPostAddingAccountConfigs(Context context) {
        Logger2.logAfw("Applying account configs");
            com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager =
                    new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
            if (isDPCDeviceOwner(context)) {
                Logger2.debug(TAG, "afw: applying post-adding account configs for DO", context);
                devicePolicyManager.addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                devicePolicyManager.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
                devicePolicyManager.addUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS);
                devicePolicyManager.addUserRestriction(UserManager.DISALLOW_ADD_USER);

            } else {
                Logger2.info(TAG, "afw: applying post-adding account configs for WP", context);
                devicePolicyManager
                        .addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                devicePolicyManager.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
                devicePolicyManager
                        .addUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS);

            }
        }

    /**
     * Disables account management for managed Google accounts and applies the policies of
     * DISALLOW_INSTALL_UNKNOWN_SOURCES and DISALLOW_DEBUGGING_FEATURES, plus DISALLOW_ADD_USER
     * when this app is the device owner.
     *
     * @param context Context of app.
     * @param exemptedAccountTypes Comma separated string of account types; it is split but not
     * otherwise used.
     */
    public static void applyPostAddingAccountConfigs(Context context, String exemptedAccountTypes) {
        String[] exceptionTypes = exemptedAccountTypes.split(",");
        List<String> exceptionList = Arrays.asList(exceptionTypes);
        List<String> exemptedList = new ArrayList<String>(exceptionList);
        Logger2.logAfw("Applying account configs");
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager =
                new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        // Work account management is disabled before the restrictions, in both the device owner
        // and the other branch.
        devicePolicyManager.setAccountManagementDisabled(accountTypes.MANAGED_ACNT, true);

        if (isDPCDeviceOwner(context)) {
            Logger2.debug(TAG, "afw: applying post-adding account configs for DO", context);
            devicePolicyManager.addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            devicePolicyManager.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
            devicePolicyManager.addUserRestriction(UserManager.DISALLOW_ADD_USER);

        } else {
            Logger2.info(TAG, "afw: applying post-adding account configs for WP", context);
            devicePolicyManager
                    .addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            devicePolicyManager.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);

        }
    }

    /**
     * With no flags, wipeData from a profile owner removes the work profile, while from a device
     * owner the platform wipes the whole device.
     */
    public static void deactivateWorkProfile(Context context) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.wipeData(0x0000);
    }

    /**
     * Teardown order: accounts removed, compliance deactivated, stored permission policies
     * deleted, lock screen text cleared, and device ownership dropped last so the earlier
     * owner-level calls still run with owner rights.
     */
    public static void deactivateDeviceOwner(Context context) {
        Logger2.debug(TAG, "Removing all accounts again", context);
        ActivationUtils.removeAllAndroidForWorkAccounts(context);
        PolicyComplianceManager.onDeactivate(context);
        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager;
        devicePolicyManager = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);

        Logger2.debug(TAG, "afw: reset > PermissionsPolicyDB cleared", context);
        // Open, delete, close in sequence; the database is closed before any further policy call.
        PermissionsPolicyDB db = PermissionsPolicyDB.open(context);
        db.delete();
        db.close();
        Logger2.debug(TAG, "afw: reset > Removing device owner", context);
        devicePolicyManager.setDeviceOwnerLockScreenInfo("");
        if(isDPCDeviceOwner(context)) {
            Logger2.info(TAG, "Clearing device owner", context);
            devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
        }
        Logger2.info(TAG, "Done clearing it", context);
    }

    /**
     * Walks three resource arrays in turn and grants every permission that UserPermission does not
     * mark as user-only; user-only ones are only logged, so their state is left as is.
     */
    public static void enablePermissions(Context context) {

        Logger2.debug(TAG, "afw: enabling permissions", context);
        Logger2.logAfw("afw: enabling permissions");

        com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager =
                new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
        String packageName = context.getPackageName();
        String[] mandatory_permissions = context.getResources().getStringArray(R.array.mandatory_permissions);
        for (final String permission : mandatory_permissions) {

            if(UserPermission.isUserOnlyPermission(context, permission)){
                Logger2.info(TAG,"Not autogranting: "+permission, context);
            }
            else {
                boolean result = devicePolicyManager.setPermissionGrantState(packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                Logger2.debug(TAG, "afw: granting permission: " + permission + " result: " + result, context);
                Logger2.logAfw("afw: granting permission: " + permission + " result: " + result);
            }
        }

        String[] optional_permissions = context.getResources().getStringArray(R.array.optional_permissions);
        for (final String permission : optional_permissions) {

            if(UserPermission.isUserOnlyPermission(context, permission)){
                Logger2.info(TAG,"Not autogranting: "+permission, context);
            }
            else {
                boolean result = devicePolicyManager.setPermissionGrantState(packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                Logger2.debug(TAG, "afw: granting permission: " + permission + " result: " + result, context);
                Logger2.logAfw("afw: granting permission: " + permission + " result: " + result);
            }
        }

        String[] mandat_inact_permissions = context.getResources().getStringArray(R.array.mandatory_permissions_inact);
        for (final String permission : mandat_inact_permissions) {

            if(UserPermission.isUserOnlyPermission(context, permission)){
                Logger2.info(TAG,"Not autogranting: "+permission, context);
            }
            else {
                boolean result = devicePolicyManager.setPermissionGrantState(packageName, permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                Logger2.debug(TAG, "afw: granting permission: " + permission + " result: " + result, context);
                Logger2.logAfw("afw: granting permission: " + permission + " result: " + result);

                // On API 30 and up, each permission in the inactive list is granted and then set
                // back to the default state, so it stays granted but the user can later revoke it.
                if(Build.VERSION.SDK_INT>=30)
                {
                    devicePolicyManager.setPermissionGrantState(packageName, permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
                }
            }
        }
    }



    /**
     * Only logs which case applies: device owner on Samsung or not, profile owner, or a standard
     * admin on Samsung or not; no grants are made here.
     */
    public static void setPostActivationPermissions(Context context) {
        if (isDPCDeviceOwner(context)) {
            if (!DeviceChecks.isSamsungDevice()) {
                Logger2.info("Permission Granting", "Handling permissions for DO Non-Samsung", context);
            } else {
                Logger2.info("Permission Granting", "Handling permissions for DO Samsung", context);
            }

        } else {
            if (isProfileOwner(context)) {
                Logger2.info("Permission Granting", "Handling permissions for WP", context);

            } else {
                if (!DeviceChecks.isSamsungDevice()) {
                    Logger2.info("Permission Granting", "Handling permissions for Standard Non-Samsung", context);
                } else {
                    Logger2.info("Permission Granting", "Handling permissions for Standard Samsung", context);
                }
            }
        }
    }

    public static void setApplicationsHidden(Context context, String[] appsPackage, boolean hidden) {
        // A null array is logged and ignored; an empty array simply loops zero times.
        if (appsPackage == null) {
            Logger2.info(TAG, "No apps to show/hide", context);
            return;
        } else {
            com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager =
                    new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
            for (String packageName : appsPackage) {
                // The hide or show result is logged per package, and a failure on one package does
                // not stop the rest.
                boolean isHidden = devicePolicyManager
                        .setApplicationHidden(packageName, hidden);
                Logger2.debug(TAG, "set App: " + packageName
                        + "as hidden: " + hidden + ", result: " + isHidden, context);
            }
        }
    }

    public static void ClearLockTaskPackages(Context context) {
        if (!versionIsAtLeastM()) {
            return;
        }
        Logger2.info("Lock Task", "Clearing lock task packages", context);
        ComponentName name = new ComponentName(context, DeviceAdminReceiver.class);

        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An empty array empties the allowlist that isLockTaskPermitted filled.
        policyManager.setLockTaskPackages(name,new String[]{});

    }

    /**
     * After delay milliseconds on the main looper, relaunches this app's launcher activity unless
     * activation is done or the EnsureWorkEnvironmentComplete flag in "ActivationState"
     * preferences is true; both checks run at fire time, not when scheduled.
     */
    public static void LaunchDPCAfterDelay(final Context context, int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                if (ActivationUtils.isActivated(context)) {
                    return;
                }
                SharedPreferences preferences;
                preferences = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
                boolean EnsureWorkEnvironmentComplete = preferences.getBoolean("EnsureWorkEnvironmentComplete", false);
                if (EnsureWorkEnvironmentComplete) {
                    return;
                }

                final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    // NEW_TASK is needed because the start comes from a context that may not be an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);

            }
        }, delay);
    }

    /**
     * Every 5000 ms, pings two hosts; when both return -1 it schedules itself again for another 5
     * seconds, and once either returns a time it starts this app's launcher activity, so with no
     * network the retries repeat without end.
     */
    public static void LaunchDPCAfterPingTest(final Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                int ping1 = pingYoutube();
                int ping2 = pingWhatsapp();

                Logger2.error(TAG, "Ping results: y=" + ping1 + ", w=" + ping2);

                if((ping1 == -1) && (ping2 == -1))
                {
                    Logger2.error(TAG, "Waiting 5 seconds");
                    LaunchDPCAfterPingTest(context);
                }
                else {

                    final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }

            }
        }, 5000);
    }

    /**
     * Queries daily usage stats for the last 30 seconds (1000 * 30 = 30000 ms) and keys them by
     * last use time in a TreeMap, so lastKey gives the most recently used package; stats sharing a
     * timestamp keep only the one added last.
     */
    public static boolean isAppRunning2(Context context, String packageName) {

        UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        String topPackageName =null;
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                time - 1000 * 30, time);

        // Sort the stats by the last time used
        if(stats != null) {
            SortedMap<Long,UsageStats> mySortedMap = new TreeMap<Long,UsageStats>();
            for (UsageStats usageStats : stats) {
                mySortedMap.put(usageStats.getLastTimeUsed(),usageStats);
            }
            if(mySortedMap != null && !mySortedMap.isEmpty()) {
                topPackageName =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                Logger2.info("AppProcess", "Top package: " + topPackageName, context);

            }
            else
            {
                Logger2.info("AppProcess", "Top package map is empty", context);
            }
         }
        return false;
    }


    /**
     * Matches against process names, which equal the package name for an app's main process, so
     * only that process counts as running; a null manager or list yields false.
     */
    public static boolean isAppRunning(Context context, String packageName) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
            if (procList != null) {
                for (ActivityManager.RunningAppProcessInfo info : procList) {
                    Logger2.info("AppProcess", "This app is running: " + info.processName, context);

                    if (info.processName.equals(packageName)) {
                        return true;
                    }
                }
            } else {
                Logger2.info("AppProcess", "Could not get process list", context);
            }
        }
        return false;
    }

    public static void setAppPermissionsGrantState(Context context, String packageName) {
        // Only device owners and profile owners apply stored policies; any other caller returns at
        // once.
        if(!isDPCDeviceOwner(context) && !isProfileOwner(context))
        {
            return;
        }
        PermissionsPolicyDB db = PermissionsPolicyDB.open(context);
        List<PermissionsPolicy> policies = db.get(packageName);
        // Policies are read into a list and the database is closed before the grant calls run.
        db.close();
        if (policies != null && policies.size() > 0) {
            com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager devicePolicyManager =
                    new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
            for(PermissionsPolicy pp : policies) {
                // The three location permissions are always skipped, so stored policies never
                // change location grants through this path.
                if(pp.permission.equals("android.permission.ACCESS_FINE_LOCATION") ||
                        pp.permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION") ||
                        pp.permission.equals("android.permission.ACCESS_COARSE_LOCATION"))
                {
                    Logger2.debug("Permission", "Not granting policy for :" + pp.permission, context);
                    continue;
                }

                Logger2.debug(TAG, "setPermissionGrantState, Package: " + pp.package_name + ", permission: " + pp.permission + ", policy: " + pp.policy, context);
                // The stored policy value is passed straight through as the grant state, so it
                // must use the platform grant state numbers.
                boolean result = devicePolicyManager.setPermissionGrantState(pp.package_name, pp.permission, pp.policy);
                Logger2.debug(TAG, "setPermissionGrantState, result: " + result, context);
            }
        }
    }

}

/*
 * Answers OMA tree requests under ./Ext/DeviceOwnerPolicy by reading and changing device-owner
 * settings: user restrictions, lock screen text, the permission policy, per-package permission
 * grants, package hiding and a restriction time window. Each request's LocURI is split on "/", and
 * the segment count together with the child name at seg[3] picks the branch. ExecuteNode acts only
 * on Clear, GetNode returns values as OmaTreeItem objects, and ReplaceNode writes values and
 * returns integer status codes. The constructor sets devicePolicyManager only for a device owner,
 * and GetNode and ReplaceNode create it on demand. ReplaceNode also stores restriction flags and
 * times in SharedPreferences and permission grants in PermissionsPolicyDB alongside applying them.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import androidx.annotation.RequiresApi;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.RestrictionsScheduler;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.PermissionsPolicy;
import com.welrerel.omadm.db.PermissionsPolicyDB;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Node handler whose methods each take a full LocURI and give back either a status code or an
 * OmaTreeItem. Only ExecuteNode, GetNode and ReplaceNode do any work.
 */
public class DeviceOwnerPolicy extends OmaTreeNode {

    private static final String TAG = "DeviceOwnerPolicy";

    //Policy Identifiers
    private static final String INSTALL_UNKNOWN_SOURCES = "InstallUnknownSources";
    private static final String DEBUGGING_FEATURES = "DebuggingFeatures";
    private static final String MODIFY_ACCOUNTS = "ModifyAccounts";
    private static final String DATA_ROAMING = "DataRoaming";
    private static final String SET_WALLPAPER = "Wallpaper";
    private static final String CONFIG_BLUETOOTH = "ConfigBluetooth";
    private static final String BLUETOOTH_USAGE = "BluetoothUsage";
    private static final String OUTGOING_BEAM = "OutgoingBeam";
    private static final String CONFIG_WIFI = "ConfigWifi";
    private static final String CONFIG_TETHERING = "ConfigTethering";
    private static final String MOUNT_PHYSICAL_MEDIA = "MountPhysicalMedia";
    private static final String USB_FILE_TRANSFER = "UsbFileTransfer";
    private static final String FACTORY_RESET = "FactoryReset";
    private static final String ADD_USER = "AddUser";
    private static final String CONFIG_MOBILE_NETWORKS = "ConfigMobileNetworks";
    private static final String CONFIG_VPN = "ConfigVpn";
    private static final String NETWORK_RESET = "NetworkReset";
    private static final String INSTALL_APPS = "InstallApps";
    private static final String SHARE_LOCATION = "ShareLocation";
    private static final String UNINSTALL_APPS = "UninstallApps";
    private static final String ENSURE_VERIFY_APPS = "EnsureVerifyApps";
    private static final String SAFE_BOOT = "SafeBoot";
    private static final String ALLOW_PARENT_PROFILE_APP_LINKING = "ParentProfileLinking";
    private static final String DISALLOW_CROSS_PROFILE_COPY_PASTE = "CrossProfileCopyPaste";
    private static final String DISALLOW_APPS_CONTROL = "AppsControl";
    private static final String DISALLOW_CONFIG_CREDENTIALS = "ConfigCredentials";
    private static final String DISALLOW_BACKUP_SERVICE = "BackupService";
    private static final String DISALLOW_FUN = "Fun";
    private static final String DISALLOW_CONFIG_CELL_BROADCASTS = "ConfigCellBroadcasts";
    private static final String DISALLOW_REMOVE_USER = "RemoveUser";
    private static final String DISALLOW_BLUETOOTH_SHARING = "ShareBluetooth";
    private static final String DISALLOW_SCREEN_CAPTURE = "ScreenCapture";

    //User managed policy
    private static final String PERMISSIONS = "Permissions";
    /**
     * These names are matched against path segments after the prefix: Permissions, Package,
     * Restrictions, RestrictionsTime and LockScreenInfo at seg[3]; Policy, Activate and Deactivate
     * at seg[4]; and Permissions again at seg[5] under a package.
     */
    private static final String POLICY = "Policy";
    private static final String PACKAGE = "Package";
    private static final String RESTRICTIONS_TIME = "RestrictionsTime";
    private static final String RESTRICTIONS = "Restrictions";
    private static final String LOCK_SCREEN_INFO = "LockScreenInfo";
    private static final String CLEAR = "Clear";
    private static final String DEACTIVATE = "Deactivate";
    private static final String ACTIVATE = "Activate";


    /**
     * Splitting a URI under this prefix on "/" gives ".", "Ext" and "DeviceOwnerPolicy" as seg[0]
     * to seg[2], so seg[3] is the child name; ./Ext/DeviceOwnerPolicy/Permissions/Policy has 5
     * segments. Java's split drops trailing empty strings, so a trailing slash does not add a
     * segment.
     */
    private static final String PATH = "./Ext/DeviceOwnerPolicy";
    private Context context;
    /**
     * Null unless the constructor ran as device owner or GetNode or ReplaceNode later created it.
     * ExecuteNode's Clear only checks this field, so an earlier get or replace also lets Clear
     * proceed.
     */
    private DevicePolicyManager devicePolicyManager;
    /**
     * Only GetNode reads this field, and GetNode fills it in when it is null.
     */
    private UserManager userManager;

    /**
     * Both managers are only obtained when this app is device owner; otherwise they stay null.
     * GetNode and ReplaceNode create devicePolicyManager later on demand, and GetNode also
     * creates userManager on demand.
     */
    public DeviceOwnerPolicy(Context context, OmaTreeEngine engine) {
        super(context, engine);
        this.context = context;
        if ( ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            this.devicePolicyManager = new DevicePolicyManager(context);

            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

            Logger2.d(TAG,"DevicePolicyManager is initialized for Device Owner!",context);
        }else{
            Logger2.d(TAG,"Not an owner!",context);
        }
    }

    /**
     * Keeps a ";"-terminated list in the "DeviceOwnerPolicyRestrictions" preferences under
     * "restriction_list". Each entry is the restriction id with the flag 1 or 0 appended.
     * Enabling "CUSTOM_Restrict_Screen_Capture" adds "CUSTOM_Restrict_Screen_Capture1;".
     */
    private void SaveRestriction(String Restriction, boolean Value) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceOwnerPolicyRestrictions", Context.MODE_PRIVATE);
        String restrictionlist = prefs.getString("restriction_list", "");
        if (restrictionlist != null) {
            String[] array = restrictionlist.split(";");
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(array));
            // Splitting an empty string yields one empty element, so empties are removed before
            // the list is rebuilt.
            list.removeAll(Collections.singleton(""));
            // Removing both flag variants keeps one entry per id, so toggling
            // CUSTOM_Restrict_Screen_Capture from 1 to 0 replaces its entry and moves it to the
            // end of the list.
            list.remove(Restriction + "0");
            list.remove(Restriction + "1");
            list.add(Restriction + (Value ? "1" : "0"));
            StringBuilder sb = new StringBuilder();
            for (String entry : list) {
                sb.append(entry);
                sb.append(";");
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("restriction_list", sb.toString());
            // apply() updates the in-memory preferences at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    /**
     * Applies one restriction through a new DevicePolicyManager built from the given context, not
     * the instance fields, so it can be called without a node instance. It returns 200, or 404
     * when setUserRestriction throws.
     */
    public static int SetRestriction(String RestrictionId, boolean enabled,
                                     Context context) {
        DevicePolicyManager dpm = new DevicePolicyManager(context);
        // Ids starting with "CUSTOM" come from getMappedPermission and have no user restriction
        // behind them. Each one goes to its own setter; the backup one enables the service, so
        // its flag is inverted. An unknown CUSTOM id changes nothing but still returns 200.
        if (RestrictionId.startsWith("CUSTOM")) {
            switch (RestrictionId) {
                case "CUSTOM_Restrict_Backup_Service":
                    dpm.setBackupServiceEnabled(!enabled);
                    break;
                case "CUSTOM_Restrict_Screen_Capture":
                    dpm.setDisallowScreenCapture(enabled);
                    break;
            }
            return 200;
        }
        // Exceptions from the two custom setters above are not caught and reach the caller. Only
        // failures of setUserRestriction are logged, with message and cause, and turned into 404.
        try {
            dpm.setUserRestriction(RestrictionId, enabled);
            return 200;
        } catch (Exception e) {
            Logger2.f(TAG, "Exception Message: " + e.getMessage(), context);
            Logger2.f(TAG, "Exception Cause: " + e.getCause(), context);
            return 404;
        }
    }

    /**
     * Maps a node name from a URI segment to a UserManager restriction key, or to one of two
     * CUSTOM ids that have their own setters and getters. Any other name gives "", which
     * ReplaceNode answers with 401 and GetNode with null.
     */
    private static String getMappedPermission(String name) {
        switch (name) {
            case INSTALL_UNKNOWN_SOURCES:
                return UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES;
            case DEBUGGING_FEATURES:
                return UserManager.DISALLOW_DEBUGGING_FEATURES;
            case MODIFY_ACCOUNTS:
                return UserManager.DISALLOW_MODIFY_ACCOUNTS;
            case DATA_ROAMING:
                return UserManager.DISALLOW_DATA_ROAMING;
            case SET_WALLPAPER:
                return UserManager.DISALLOW_SET_WALLPAPER;
            case CONFIG_BLUETOOTH:
                return UserManager.DISALLOW_CONFIG_BLUETOOTH;
            case BLUETOOTH_USAGE:
                return UserManager.DISALLOW_BLUETOOTH;
            case OUTGOING_BEAM:
                return UserManager.DISALLOW_OUTGOING_BEAM;
            case CONFIG_WIFI:
                return UserManager.DISALLOW_CONFIG_WIFI;
            case CONFIG_TETHERING:
                return UserManager.DISALLOW_CONFIG_TETHERING;
            case MOUNT_PHYSICAL_MEDIA:
                return UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA;
            case USB_FILE_TRANSFER:
                return UserManager.DISALLOW_USB_FILE_TRANSFER;
            case FACTORY_RESET:
                return UserManager.DISALLOW_FACTORY_RESET;
            case ADD_USER:
                return UserManager.DISALLOW_ADD_USER;
            case CONFIG_MOBILE_NETWORKS:
                return UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS;
            case CONFIG_VPN:
                return UserManager.DISALLOW_CONFIG_VPN;
            case NETWORK_RESET:
                return UserManager.DISALLOW_NETWORK_RESET;
            case INSTALL_APPS:
                return UserManager.DISALLOW_INSTALL_APPS;
            case SHARE_LOCATION:
                return UserManager.DISALLOW_SHARE_LOCATION;
            case UNINSTALL_APPS:
                return UserManager.DISALLOW_UNINSTALL_APPS;
            // ENSURE_VERIFY_APPS and ALLOW_PARENT_PROFILE_APP_LINKING are not DISALLOW keys, so
            // setting them with "1" turns on what they name instead of blocking something.
            case ENSURE_VERIFY_APPS:
                return UserManager.ENSURE_VERIFY_APPS;
            case SAFE_BOOT:
                return UserManager.DISALLOW_SAFE_BOOT;
            case ALLOW_PARENT_PROFILE_APP_LINKING:
                return UserManager.ALLOW_PARENT_PROFILE_APP_LINKING;
            case DISALLOW_CROSS_PROFILE_COPY_PASTE:
                return UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE;
            case DISALLOW_APPS_CONTROL:
                return UserManager.DISALLOW_APPS_CONTROL;
            case DISALLOW_CONFIG_CREDENTIALS:
                return UserManager.DISALLOW_CONFIG_CREDENTIALS;
            case DISALLOW_BACKUP_SERVICE:
                return "CUSTOM_Restrict_Backup_Service";
            case DISALLOW_FUN:
                return UserManager.DISALLOW_FUN;
            case DISALLOW_CONFIG_CELL_BROADCASTS:
                return UserManager.DISALLOW_CONFIG_CELL_BROADCASTS;
            case DISALLOW_REMOVE_USER:
                return UserManager.DISALLOW_REMOVE_USER;
            case DISALLOW_BLUETOOTH_SHARING:
                return UserManager.DISALLOW_BLUETOOTH_SHARING;
            case DISALLOW_SCREEN_CAPTURE:
                return "CUSTOM_Restrict_Screen_Capture";
            default:
                return "";
        }

    }


    /**
     * Does nothing and returns 0. DeleteNode behaves the same way, and ClearCache and CommitAdd
     * have empty bodies.
     */
    @Override
    public int AddNode(OmaTreeItem OmaTreeItem) {
        return 0;
    }

    @Override
    public void ClearCache() {

    }

    @Override
    public void CommitAdd(OmaTreeItem OmaTreeItem) {

    }

    @Override
    public int DeleteNode(String LocUri) {
        return 0;
    }

    /**
     * Only ./Ext/DeviceOwnerPolicy/Clear acts. With devicePolicyManager set, it calls
     * deactivateDeviceOwner, then resets the device-owner record in ActivationPreferences and
     * returns 200. Clear with a null manager, and every other URI, returns 405.
     */
    @Override
    public int ExecuteNode(String LocUri) {
        if (LocUri.startsWith(PATH)) {
            String[] seg = LocUri.split("/");
            if (seg.length == 4) {
                if (seg[3].equals(CLEAR)) {
                    if (devicePolicyManager != null) {
                        ProvisioningStateUtil.deactivateDeviceOwner(context);
                        ActivationPreferences prefs = new ActivationPreferences(context);
                        prefs.resetDeviceOwner();
                        return 200;
                    } else {
                        return 405;
                    }
                }
            }
        }

        return 405;
    }

    /**
     * Answers a read by segment count after making sure both managers exist. It returns null when
     * the manager cannot be created, for an unknown child name, and for any path shape not handled
     * below.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OmaTreeItem GetNode(String LocUri) {
        // A constructor exception is logged and leaves the field null, which ends the read with
        // null. A manager that is created is kept for later calls.
        if (devicePolicyManager == null) {
            Logger2.f("DeviceOwnerPolicy", "It is null in Get Node", context);
            try {
                devicePolicyManager = new DevicePolicyManager(context);
            } catch (Exception e) {
                Logger2.f("DeviceOwnerPolicy", "Exception creating devicePolicyManager: " + e.getMessage(), context);
            }
            if (devicePolicyManager != null) {
                Logger2.f("DeviceOwnerPolicy", "It is no longer null in Get Node", context);
            } else {
                Logger2.f("DeviceOwnerPolicy", "It is STILL null in Get Node", context);
                return null;
            }
        }

        if (userManager == null) {
            userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        }

        if (LocUri.startsWith(PATH)) {
            String[] seg = LocUri.split("/"); // Fx. "./Ext/DeviceOwnerPolicy/Permissions/Policy"
            if (seg.length == 4) {
                // ./Ext/DeviceOwnerPolicy/Restrictions lists every restriction in the user's
                // bundle as key, colon and value followed by CRLF, so a restriction held true adds
                // "<key>:true\r\n". An empty bundle gives "".
                if (seg[3].equals(RESTRICTIONS)) {
                    StringBuilder sb = new StringBuilder();
                    Bundle restrictionBundle = userManager.getUserRestrictions();
                    for (String key : restrictionBundle.keySet()) {
                        Logger2.d(TAG, key + " is a key in the bundle, v: " + restrictionBundle.get(key), context);
                        sb.append(key).append(":").append(restrictionBundle.get(key)).append("\r\n");
                    }
                    return new OmaTreeItem(LocUri, "chr", null, sb.toString());

                } else if (seg[3].equals(LOCK_SCREEN_INFO)) {
                    // A null lock screen text is reported as an empty chr value, so toString is
                    // never called on null.
                    CharSequence lockScreenInfo = this.devicePolicyManager.getDeviceOwnerLockScreenInfo();
                    if(lockScreenInfo==null)
                        return new OmaTreeItem(LocUri, "chr", null,"");

                    return new OmaTreeItem(LocUri, "chr", null, lockScreenInfo.toString());
                }
            } else if (seg.length == 5) {
                if (seg[3].equals(PERMISSIONS)) {
                    if (seg[4].equals(POLICY)) {
                        // Reads ./Ext/DeviceOwnerPolicy/Permissions/Policy as the integer from
                        // getPermissionPolicy, the setting ReplaceNode writes with 0, 1 or 2.
                        int permissionPolicy = this.devicePolicyManager.getPermissionPolicy();
                        return new OmaTreeItem(LocUri, "int", null, "" + permissionPolicy);
                    }
                } else if (seg[3].equals(RESTRICTIONS)) {
                    // An unknown name maps to "", which is neither CUSTOM nor a key, so the read
                    // falls through to the final null.
                    String restrictionID = getMappedPermission(seg[4]);
                    // Custom ids read their state from DevicePolicyManager getters rather than
                    // from UserManager. The backup getter reports whether the service is enabled,
                    // so it is negated before being reported as "1" or "0".
                    if (restrictionID.startsWith("CUSTOM")) {
                        boolean restrictionValue = false;
                        switch (restrictionID) {
                            case "CUSTOM_Restrict_Backup_Service":
                                restrictionValue = !this.devicePolicyManager.getDisallowBackupService();
                                break;
                            case "CUSTOM_Restrict_Screen_Capture":
                                restrictionValue = this.devicePolicyManager.getDisallowScreenCapture();
                                break;
                        }
                        return new OmaTreeItem(LocUri, "int", null, restrictionValue ? "1" : "0");
                    }
                    if (!restrictionID.equals("")) {
                        // All other keys are answered from UserManager, giving "1" when the
                        // restriction is set for this user and "0" otherwise.
                        boolean restrictionValue = userManager.hasUserRestriction(restrictionID);
                        return new OmaTreeItem(LocUri, "int", null, restrictionValue ? "1" : "0");
                    }
                }
            } else if (seg.length == 6) {
                // ./Ext/DeviceOwnerPolicy/Package/<pkg>/IsActive reports 1 when the package is not
                // suspended. Below Android N the check is skipped and null is returned.
                if (seg[3].equals(PACKAGE) && seg[5].equals("IsActive")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return null;
                    }
                    boolean pkgIsActive = !devicePolicyManager.isPackageSuspended(seg[4]);
                    return new OmaTreeItem(LocUri, "int", null, pkgIsActive ? "1" : "0");
                }
            } else if (seg.length == 7) {
                if (seg[3].equals(PACKAGE) && seg[5].equals(PERMISSIONS)) {
                    String packageName = seg[4];
                    String permission = seg[6];
                    Logger2.d(TAG, "PACKAGE: " + packageName + " PERMISSION" + permission, context);
                    // Empty package or permission parts, and packages that are not installed, give
                    // an int node with empty data rather than null.
                    if ((!packageName.equals("") && !permission.equals(""))) {

                        if (!Applications.isPackageInstalled(context, packageName)) {
                            return new OmaTreeItem(LocUri, "int", null, "");
                        }
                        // The grant state is returned unchanged as a decimal string.
                        int policy = this.devicePolicyManager.getPermissionGrantState(packageName, permission);
                        return new OmaTreeItem(LocUri, "int", null, "" + policy);
                    } else {
                        return new OmaTreeItem(LocUri, "int", null, "");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Applies a write by segment count and creates devicePolicyManager on demand like GetNode,
     * answering 405 if that fails. Any unmatched path also returns 405.
     */
    @Override
    public int ReplaceNode(OmaTreeItem OmaTreeItem) {
        if (devicePolicyManager == null) {
            Logger2.f("DeviceOwnerPolicy", "It is null in Replace Node", context);
            try {
                devicePolicyManager = new DevicePolicyManager(context);
            } catch (Exception e) {
                Logger2.f("DeviceOwnerPolicy", "Exception creating devicePolicyManager: " + e.getMessage(), context);
            }
            if (devicePolicyManager != null) {
                Logger2.f("DeviceOwnerPolicy", "It is no longer null in Replace Node", context);
            } else {
                Logger2.f("DeviceOwnerPolicy", "It is STILL null in Replace Node", context);
                return 405;
            }
        }

        if (OmaTreeItem.LocURI.startsWith(PATH)) {
            String[] seg = OmaTreeItem.LocURI.split("/");
            if (seg.length == 4) {
                if (seg[3].equals(LOCK_SCREEN_INFO)) {
                    // Data is passed on unchanged as the device-owner lock screen text.
                    this.devicePolicyManager.setDeviceOwnerLockScreenInfo(OmaTreeItem.Data);
                    return 200;
                }
            } else if (seg.length == 5) {
                if (seg[3].equals(RESTRICTIONS)) {
                    // Only the exact string "1" enables the restriction; "0", "true" or any other
                    // value disables it.
                    boolean restrictionEnabled = OmaTreeItem.Data.equals("1");
                    String restrictionId = getMappedPermission(seg[4]);
                    if (restrictionId.equals("")) {
                        return 401;
                    } else {
                        // The flag is stored in preferences before SetRestriction runs, and
                        // SetRestriction's 200 or 404 becomes the reply.
                        SaveRestriction(restrictionId, restrictionEnabled);
                        return SetRestriction(restrictionId, restrictionEnabled, this.context);

                    }
                } else if (seg[3].equals(RESTRICTIONS_TIME)) {
                    RestrictionsScheduler scheduler = RestrictionsScheduler.getInstance(context);
                    // The exact value "stop" stops the scheduler. Any other value must be "A;B": A
                    // is stored as the start and B as the end, parts after the second are ignored,
                    // and fewer than two parts get 401.
                    if (OmaTreeItem.Data.equals("stop")) {
                        scheduler.StopRestrictionsScheduler(context);
                        return 200;
                    } else {
                        //set time
                        if (OmaTreeItem.Data.split(";").length < 2) {
                            return 401;
                        }
                        String RestrictStartTime = OmaTreeItem.Data.split(";")[0];
                        String RestrictEndTime = OmaTreeItem.Data.split(";")[1];
                        //save restriction time.
                        SharedPreferences prefs = context.getSharedPreferences(
                                "RestrictionsSchedule", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("restriction_start_time", RestrictStartTime);
                        editor.putString("restriction_end_time", RestrictEndTime);
                        // Both times are written through one editor, so readers in this process
                        // see the pair together as soon as apply() runs.
                        editor.apply();
                        //Start up scheduler
                        scheduler.StartRestrictionsScheduler(context);
                        return 200;
                    }
                } else if (seg[3].equals(PERMISSIONS)) {
                    if (seg[4].equals(POLICY)) {
                        // Only "0", "1" and "2" are accepted and passed on as the permission
                        // policy. Any other Data gets 401 and changes nothing.
                        switch (OmaTreeItem.Data) {
                            case "0":
                                this.devicePolicyManager.setPermissionPolicy(0);
                                break;
                            case "1":
                                this.devicePolicyManager.setPermissionPolicy(1);
                                break;
                            case "2":
                                this.devicePolicyManager.setPermissionPolicy(2);
                                break;
                            default:
                                return 401;
                        }
                        return 200;
                    }
                } else if (seg[3].equals(PACKAGE)) {
                    // Activate and Deactivate need API 23 or newer. Older devices and empty Data
                    // get 401, and an unknown seg[4] falls through to 405.
                    if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                        return 401;
                    if (OmaTreeItem.Data.equals("")) {
                        return 401;
                    }
                    // Data is a comma list, so "a.b,c.d" gives two package names; any spaces stay
                    // part of the names.
                    String[] packages = OmaTreeItem.Data.split(",");

                    // Activate unhides the listed packages and clears the stored blocking list.
                    // Deactivate hides them and stores the raw Data as that list, so a later
                    // Activate clears the whole record even if it names only some of the packages.
                    if (seg[4].equals(ACTIVATE)) {
                        ProvisioningStateUtil.setApplicationsHidden(context, packages, false);
                        Logger2.d(TAG, "Unhiding packages: " + OmaTreeItem.Data, context);
                        Logger2.d(TAG, "System packages are been restored!", context);
                        ActivationPreferences prefs = new ActivationPreferences(context);
                        prefs.setAfwBlockingPolicyApps("");
                        return 200;
                    } else if (seg[4].equals(DEACTIVATE)) {
                        ProvisioningStateUtil.setApplicationsHidden(context, packages, true);
                        Logger2.d(TAG, "Hiding packages: " + OmaTreeItem.Data, context);
                        Logger2.d(TAG, "System packages are been hidden!", context);
                        ActivationPreferences prefs = new ActivationPreferences(context);
                        prefs.setAfwBlockingPolicyApps(OmaTreeItem.Data);
                        return 200;
                    }
                }
            } else if (seg.length == 7) {
                // ./Ext/DeviceOwnerPolicy/Package/<pkg>/Permissions/<permission> stores a grant
                // state and then applies it.
                if (seg[3].equals(PACKAGE) && seg[5].equals(PERMISSIONS)) {
                    //saving the value of the permission
                    String packageName = seg[4];
                    String permission = seg[6];
                    int policy;
                    // Data is parsed before the path parts are checked, so non-numeric Data gets
                    // 401 even when a part is empty, which would otherwise get 405.
                    try {
                        policy = Integer.parseInt(OmaTreeItem.Data);
                    } catch (NumberFormatException e) {
                        return 401;
                    }
                    if (packageName.equals("") || permission.equals("")) {
                        return 405;
                    }

                    //Store the setting
                    PermissionsPolicyDB db = PermissionsPolicyDB.open(this.context);
                    // Any stored row for this package and permission is deleted before the new row
                    // is added, so repeated writes replace the saved policy.
                    db.delete(packageName, permission);
                    PermissionsPolicy perm = new PermissionsPolicy();
                    perm.package_name = packageName;
                    perm.permission = permission;
                    perm.policy = policy;
                    db.add(perm);
                    db.close();

                    // For this app's own package, the coarse, fine and background location
                    // permissions are stored but never applied, returning 200. Other permissions
                    // on this app continue to the steps below.
                    if (packageName.equals(this.context.getPackageName())) {
                        Logger2.f("Permissions", "Ignoring denying location permission on self: " + permission, this.context);
                        if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            return 200;
                        } else if (permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                            return 200;
                        } else if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            return 200;
                        }
                    }

                    // For a package that is not installed, the stored row is the only change and
                    // the reply is 200.
                    if (!Applications.isPackageInstalled(this.context, packageName)) {
                        return 200;
                    }
                    //Actually setting the policy
                    try {
                        //first check if the permission is known on this device

                        PackageManager mPm = this.context.getPackageManager();
                        try {
                            // getPermissionInfo throws NameNotFoundException for a permission this
                            // device does not define. That case sets permission to null and
                            // answers 200 without applying anything.
                            PermissionInfo pInfo = mPm.getPermissionInfo(permission, 0);
                            Logger2.e("Permissions", "Found: " + permission);
                            Logger2.e("Permissions", "In package: " + pInfo.packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger2.e("Permissions", "Not found " + permission);
                            permission = null;
                        }
                        if (permission != null) {
                            Logger2.e("Permissions", "Setting permission");
                            // A false result from setPermissionGrantState gives 401, as does any
                            // exception raised in this block.
                            boolean ret = this.devicePolicyManager.setPermissionGrantState(packageName, permission, policy);
                            Logger2.e("Permissions", "Setting result: " + ret);
                            if (!ret) return 401;
                        } else {
                            Logger2.e("Permissions", "Not Setting permission");
                            return 200;
                        }
                    } catch (Exception ex) {
                        Logger2.e("Permissions", "Caught exception");
                        return 401;
                    }

                    return 200;
                }
            }
        }

        return 405;
    }
}

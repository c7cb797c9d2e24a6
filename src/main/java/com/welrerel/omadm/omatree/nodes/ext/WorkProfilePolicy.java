/*
 * Serves the OMA DM subtree under ./Ext/WorkProfilePolicy, reading and writing work-profile user
 * restrictions, the global permission policy, per-package suspension and hiding, and per-package
 * runtime permission grant states. The constructor sets devicePolicyManager only when the app is
 * profile owner, and GetNode, ReplaceNode and ExecuteNode check that field first, answering null
 * or 405 when it is missing. Each URI is split on "/" and handled by its segment count and segment
 * names. getMappedPermission turns a restriction leaf name into the key used both for reading and
 * for writing. Permission grant writes are recorded in PermissionsPolicyDB before any attempt to
 * apply them.
 */
package com.welrerel.omadm.omatree.nodes.ext;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import androidx.annotation.RequiresApi;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.PermissionsPolicy;
import com.welrerel.omadm.db.PermissionsPolicyDB;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

import java.util.Iterator;

public class WorkProfilePolicy extends OmaTreeNode {
    private static final String TAG = WorkProfilePolicy.class.getSimpleName();

    private static final String PATH = "./Ext/WorkProfilePolicy";
    private static final String POLICY = "Policy";
    private static final String PACKAGE = "Package";

    private static final String PERMISSIONS = "Permissions";
    private static final String RESTRICTIONS = "Restrictions";

    private static final String ACTIVATE = "Activate";
    private static final String DEACTIVATE = "Deactivate";
    private static final String CLEAR = "Clear";

    private static final String MODIFY_ACCOUNTS = "ModifyAccounts";
    private static final String DEBUGGING_FEATURES = "DebuggingFeatures";
    private static final String INSTALL_UNKNOWN_SOURCES = "InstallUnknownSources";
    private static final String SHARE_LOCATION = "ShareLocation";
    private static final String OUTGOING_BEAM = "OutgoingBeam";
    private static final String INSTALL_APPS = "InstallApps";
    private static final String UNINSTALL_APPS = "UninstallApps";
    private static final String CONFIG_TETHERING = "ConfigTethering";
    private static final String DISALLOW_BACKUP_SERVICE = "BackupService";
    private static final String DISALLOW_BLUETOOTH_SHARING = "ShareBluetooth";
    private static final String DISALLOW_REMOVE_USER = "RemoveUser";
    private static final String DISALLOW_APPS_CONTROL = "AppsControl";
    private static final String DISALLOW_CONFIG_CREDENTIALS = "ConfigCredentials";
    private static final String DISALLOW_CROSS_PROFILE_COPY_PASTE = "CrossProfileCopyPaste";
    private static final String DISALLOW_CONFIG_CELL_BROADCASTS = "ConfigCellBroadcasts";
    private static final String ENSURE_VERIFY_APPS = "EnsureVerifyApps";
    private static final String ALLOW_PARENT_PROFILE_APP_LINKING = "ParentProfileLinking";
    private static final String SAFE_BOOT = "SafeBoot";
    private static final String MOUNT_PHYSICAL_MEDIA = "MountPhysicalMedia";
    private static final String SET_WALLPAPER = "Wallpaper";
    private static final String USB_FILE_TRANSFER = "UsbFileTransfer";
    private static final String DISALLOW_SCREEN_CAPTURE = "ScreenCapture";
    private static final String CONFIG_VPN = "ConfigVpn";
    private static final String DISALLOW_FUN = "Fun";

    /**
     * Set only when the app is profile owner and the API level is 17 or higher; GetNode reads
     * restriction state through it, while writes go through devicePolicyManager.
     */
    private UserManager userManager;
    /**
     * Stays null unless the profile-owner check passes at construction, and it is the gate for
     * every read, write and execute, so a node built before profile ownership keeps refusing until
     * it is rebuilt.
     */
    private DevicePolicyManager devicePolicyManager;

    public WorkProfilePolicy(Context context, OmaTreeEngine engine) {
        super(context, engine);
        this.context = context;
        Logger2.f("Workprofilepolicy: ", "mode is: " + new ActivationPreferences(context)
                .getAppActivationMode(), context);
        if (ProvisioningStateUtil.isProfileOwner(context)){
            devicePolicyManager = new DevicePolicyManager(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            }
            Logger2.f(TAG, "DevicePolicyManager is initialized for Work Profile!", context);
        } else {
            Logger2.f(TAG, "Not an owner!", context);
        }
    }

    /**
     * Maps a Restrictions leaf name to a restriction key, for example "ShareLocation" to
     * UserManager.DISALLOW_SHARE_LOCATION. Unknown names return "", which ReplaceNode answers with
     * 401 and GetNode logs before returning null. Results beginning with "CUSTOM" are sent to
     * dedicated device policy calls instead of being looked up with hasUserRestriction.
     */
    private static String getMappedPermission(String oma) {
        switch (oma) {
            case MODIFY_ACCOUNTS:
                return UserManager.DISALLOW_MODIFY_ACCOUNTS;
            case DEBUGGING_FEATURES:
                return UserManager.DISALLOW_DEBUGGING_FEATURES;
            case INSTALL_UNKNOWN_SOURCES:
                return UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES;
            case SHARE_LOCATION:
                return UserManager.DISALLOW_SHARE_LOCATION;
            case OUTGOING_BEAM:
                return UserManager.DISALLOW_OUTGOING_BEAM;
            case INSTALL_APPS:
                return UserManager.DISALLOW_INSTALL_APPS;
            case UNINSTALL_APPS:
                return UserManager.DISALLOW_UNINSTALL_APPS;
            case DISALLOW_BLUETOOTH_SHARING:
                return UserManager.DISALLOW_BLUETOOTH_SHARING;
            case DISALLOW_REMOVE_USER:
                return UserManager.DISALLOW_REMOVE_USER;
            case DISALLOW_APPS_CONTROL:
                return UserManager.DISALLOW_APPS_CONTROL;
            case DISALLOW_CONFIG_CREDENTIALS:
                return UserManager.DISALLOW_CONFIG_CREDENTIALS;
            case DISALLOW_CROSS_PROFILE_COPY_PASTE:
                return UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE;
            case DISALLOW_CONFIG_CELL_BROADCASTS:
                return UserManager.DISALLOW_CONFIG_CELL_BROADCASTS;
            case ENSURE_VERIFY_APPS:
                return "ensure_verify_apps";
            case ALLOW_PARENT_PROFILE_APP_LINKING:
                return UserManager.ALLOW_PARENT_PROFILE_APP_LINKING;
            case SAFE_BOOT:
                return UserManager.DISALLOW_SAFE_BOOT;
            case MOUNT_PHYSICAL_MEDIA:
                return UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA;
            case SET_WALLPAPER:
                return UserManager.DISALLOW_SET_WALLPAPER;
            case USB_FILE_TRANSFER:
                return UserManager.DISALLOW_USB_FILE_TRANSFER;
            case DISALLOW_SCREEN_CAPTURE:
                return "CUSTOM_Restrict_Screen_Capture";
            case CONFIG_VPN:
                return UserManager.DISALLOW_CONFIG_VPN;
            case DISALLOW_FUN:
                return UserManager.DISALLOW_FUN;

            default:
                return "";
        }
    }

    @Override
    public void CommitAdd(OmaTreeItem item) {

    }

    @Override
    public void ClearCache() {

    }

    /**
     * Adding and deleting nodes are not supported; both return 0 without touching any state.
     */
    @Override
    public int AddNode(OmaTreeItem item) {
        return 0;
    }

    @Override
    public int DeleteNode(String LocURI) {
        return 0;
    }

    /**
     * Only ./Ext/WorkProfilePolicy/Clear is executable. Splitting that URI gives four parts, ".",
     * "Ext", "WorkProfilePolicy" and "Clear", so parts[3] is the first segment after the node
     * path.
     */
    @Override
    public int ExecuteNode(String LocURI) {
        if (LocURI.startsWith(PATH)) {

            String parts[] = LocURI.split("/");

            // Clear also requires profile ownership; it deactivates the work profile and returns
            // 200, and every other URI gets 405.
            if (parts.length == 4 && parts[3].equals(CLEAR) && devicePolicyManager != null) {
                ProvisioningStateUtil.deactivateWorkProfile(context);
                return 200;
            }
        }
        return 405;
    }

    /**
     * Dispatches on segment count: 4 returns a dump of all restrictions, 5 returns the permission
     * policy or one restriction, 6 returns a package's active state and 7 returns a package's
     * permission grant state. Any other shape returns null.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public OmaTreeItem GetNode(String LocURI) {
        if (devicePolicyManager == null) {
            Logger2.f("RestrictionsWork", "DevicePolicyManager is null", context);
            return null;
        }
        Logger2.f("RestrictionsWork", "Get node", context);
        if (LocURI.startsWith(PATH)) {
            Logger2.f("RestrictionsWork", "It starts with: " + PATH, context);
            String parts[] = LocURI.split("/");

            if (parts.length == 4) {

                if (parts[3].equals(RESTRICTIONS)) {
                    // Writes one "key:value" line per bundle entry, each ending in CRLF, for
                    // example "somekey:true\r\n"; an empty bundle gives an empty string.
                    StringBuffer userRestrictions = new StringBuffer();
                    Bundle devicePolicy = userManager.getUserRestrictions();
                    String key;
                    Iterator<String> iterator = devicePolicy.keySet().iterator();
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        Logger2.d(TAG, key + " is a key in the bundle, v: " + devicePolicy.get(key), context);
                        userRestrictions.append(key + ":" + devicePolicy.get(key) + "\r\n");
                    }

                    return new OmaTreeItem
                            (LocURI, "chr", null, userRestrictions.toString());

                }
            }
            else if (parts.length == 5) {
                Logger2.f("RestrictionsWork", "Length is 5", context);
                if (parts[3].equals(PERMISSIONS)) {

                    if (parts[4].equals(POLICY)) {
                        // The policy integer is returned as its decimal string, in "int" format.
                        int policy = devicePolicyManager.getPermissionPolicy();
                        return new OmaTreeItem(LocURI, "int", null, "" + policy);
                    }
                }
                else if (parts[3].equals(RESTRICTIONS)) {
                    Logger2.f("RestrictionsWork", "Path: " + LocURI, context);
                    String restriction = getMappedPermission(parts[4]);
                    // For custom keys the switch has no default, so a key without a case reports
                    // "0".
                    if (restriction.startsWith("CUSTOM")) {
                        boolean custom = false;
                        switch (restriction) {
                            case "CUSTOM_Restrict_Backup_Service":
                                custom = devicePolicyManager.getDisallowBackupService();
                                break;
                            case "CUSTOM_Restrict_Screen_Capture":
                                custom = devicePolicyManager.getDisallowScreenCapture();
                                break;
                        }
                        return new OmaTreeItem(LocURI, "int", null, custom ? "1" : "0");
                    } else {
                        Logger2.f("RestrictionsWork", "Not a custom path", context);
                        // An empty mapping means the leaf is unknown; the code falls through to
                        // the final return null.
                        if (!restriction.equals("")) {
                            boolean restricted = userManager.hasUserRestriction(restriction);
                            Logger2.f("RestrictionsWork", "Restricted is: " + restricted, context);
                            return new OmaTreeItem(LocURI, "int", null, restricted ? "1" : "0");
                        } else {
                            Logger2.f("RestrictionsWork", "Restriction is empty", context);
                        }
                    }
                }
            }
            else if (parts.length == 6) {
                if (parts[3].equals(PACKAGE) && parts[5].equals("IsActive")) {
                    // get package policy
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return null;
                    }
                    String packageName = parts[4];
                    boolean policy = !devicePolicyManager.isPackageSuspended(packageName);
                    return new OmaTreeItem(LocURI, "int", null, policy ? "1" : "0");
                }
            }
            else if (parts.length == 7) {
                if (parts[3].equals(PACKAGE) && parts[5].equals(PERMISSIONS)) {
                    String PackageName = parts[4];
                    String permission = parts[6];
                    // An empty segment, as in ".../Package//Permissions/x", returns an item with
                    // empty data rather than null.
                    if (PackageName.equals("") || permission.equals("")) {
                        return new OmaTreeItem(LocURI, "int", null, "");
                    } else {

                        // An uninstalled package also returns empty data, so the read does not
                        // fail.
                        if (!Applications.isPackageInstalled(context,PackageName)) {
                            // package not installed, do not fail
                            return new OmaTreeItem(LocURI, "int", null, "");
                        }

                        // get permission policy
                        int policy = devicePolicyManager.getPermissionGrantState(PackageName, permission);
                        return new OmaTreeItem(LocURI, "int", null, "" + policy);
                    }
                }
            }

        }
        return null;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        // Replace uses the same profile-owner gate as GetNode and answers 405 without it.
        if (devicePolicyManager == null) {
            return 405;
        }
        if (item.LocURI.startsWith(PATH)) {
            String parts[] = item.LocURI.split("/");

            // Four-segment writes are accepted by no branch and fall through to 405.
            if (parts.length == 4) {
            } else if (parts.length == 5) {
                if (parts[3].equals(RESTRICTIONS)) {
                    String newData = item.Data;
                    // Only the exact string "1" sets the restriction; any other data, such as
                    // "true" or "0", clears it.
                    boolean lock = newData.equals("1");
                    String oma = parts[4];
                    String permission = getMappedPermission(oma);
                    if (permission.equals("")) {
                        return 401;
                    }

                    // set device policies
                    try {
                        // Custom keys first run their dedicated device policy calls, and after
                        // that the same key is still passed to setUserRestriction.
                        if (permission.startsWith("CUSTOM")) {
                            switch (permission) {
                                case "CUSTOM_Restrict_Backup_Service":
                                    devicePolicyManager.setBackupServiceEnabled(lock);
                                    devicePolicyManager.setDisallowScreenCapture(!lock);
                                    break;
                                case "CUSTOM_Restrict_Screen_Capture":
                                    devicePolicyManager.setDisallowScreenCapture(lock);
                                    break;
                            }
                        }
                        Logger2.f("Rica", "Apply restriction", context);
                        devicePolicyManager.setUserRestriction(permission, lock);
                    } catch (Exception e) {
                        Logger2.f("Rica", "Exception here", context);
                        Logger2.f("Rica", "IT IS:" + e.getCause() + " and look: " + e.getMessage(), context);
                    }
                    return 200;
                } else if (parts[3].equals(PERMISSIONS)) {
                    if (parts[4].equals(POLICY)) {
                        String policyValue = item.Data;
                        // Only "0", "1" and "2" are accepted and passed through unchanged; any
                        // other value, including "", returns 401.
                        switch (policyValue) {
                            case "0":
                                devicePolicyManager.setPermissionPolicy(0);
                                break;
                            case "1":
                                devicePolicyManager.setPermissionPolicy(1);
                                break;
                            case "2":
                                devicePolicyManager.setPermissionPolicy(2);
                                break;
                            default:
                                return 401;
                        }
                        return 200;
                    }
                } else if (parts[3].equals(PACKAGE)) {
                    // selected packages
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        return 401;
                    }

                    String input = item.Data;
                    if (input.equals("")) {
                        return 401;
                    }
                    // Data is a comma-separated list, for example "a.b,c.d" gives two names;
                    // entries are not trimmed, so "a.b, c.d" keeps a leading space on the second
                    // name.
                    String[] packageNames = input.split(",");
                    // parts[4] selects the action: Activate unhides the listed packages,
                    // Deactivate hides them, and any other name returns 405 without changes.
                    if (parts[4].equals(ACTIVATE)) {
                        // unhide the listed packages
                        ProvisioningStateUtil.setApplicationsHidden(context,packageNames, false);
                        Logger2.d(TAG, "Unhiding packages: " + item.Data, context);
                        Logger2.d(TAG, "System packages are been restored!", context);
                    }
                    else if (parts[4].equals(DEACTIVATE)) {
                        // hide the listed packages
                        ProvisioningStateUtil.setApplicationsHidden(context,packageNames, true);
                        Logger2.d(TAG, "Hiding packages: " + item.Data, context);
                        Logger2.d(TAG, "System packages are been hidden!", context);
                    } else
                        return 405;
                    return 200;
                }
            } else if (parts.length == 7) {
                if (parts[3].equals(PACKAGE) && parts[5].equals(PERMISSIONS)) {
                    String PackageName = parts[4];
                    String permission = parts[6];
                    int policy;
                    try {
                        // The data is parsed before the segment checks, so non-numeric data
                        // returns 401 even when the package or permission segment is empty.
                        policy = Integer.parseInt(item.Data);
                    } catch (NumberFormatException e) {
                        return 401;
                    }
                    if (PackageName.equals("") || permission.equals("")) {
                        return 401;
                    } else {
                        // store info in the db (if fails to set policy it will be stored)
                        PermissionsPolicyDB db = PermissionsPolicyDB.open(context);
                        db.delete(PackageName, permission);
                        PermissionsPolicy p = new PermissionsPolicy();
                        p.package_name = PackageName;
                        p.permission = permission;
                        p.policy = policy;
                        db.add(p);
                        db.close();

                        // location permissions of this app itself are stored but not applied
                        if (PackageName.equals(context.getPackageName())){

                            Logger2.e("Permissions", "Ignoring denying location permission on self: " + permission);

                            if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                                return 200;
                            }

                            if (permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
                                return 200;
                            }

                            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                                return 200;
                            }

                        }

                        // check if package installed
                        if (!Applications.isPackageInstalled(context,PackageName)) {
                            // package not installed, do not fail
                            return 200;
                        }

                        // check if permission available
                        try {
                            // getPermissionInfo checks that the permission is defined on the
                            // device. An unknown name throws NameNotFoundException, leaves set
                            // false and returns 200 without applying it.
                            PackageManager m = context.getPackageManager();
                            boolean set = false;
                            try {
                                PermissionInfo p2 = m.getPermissionInfo(permission, 0);
                                Logger2.e("Permissions", "Found: " + permission);
                                Logger2.e("Permissions", "In package: " + p2.packageName);
                                set = true;
                            } catch (PackageManager.NameNotFoundException e) {
                                Logger2.e("Permissions", "Not found " + permission);
                            }
                            if (set) {
                                Logger2.e("Permissions", "Setting permission");
                                // set permission policy
                                boolean ret = devicePolicyManager.setPermissionGrantState(PackageName, permission, policy);
                                Logger2.e("Permissions", "Setting result: " + ret);
                                return ret ? 200 : 401;
                            } else {
                                Logger2.e("Permissions", "Not Setting permission");
                                return 200;
                            }
                        } catch (Exception e) {
                            Logger2.e("Permissions", "Caught exception");
                            // something went wrong
                            return 401;
                        }

                    }
                }
            }
        }
        // Reached for URIs outside the node, unhandled segment counts, unknown segment names and a
        // Permissions leaf other than Policy.
        return 405;
    }
}

package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.device.functions.ApplicationPolicyWrapper;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.samsung.android.knox.application.AppControlInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ApplicationControl node of the OMA Device Management Tree
 * Under ./Ext/Samsung/Policy.
 *
 * This node is responsible for managing the applications installed on the device,
 * allowing for controls such as:
 * - Installed: Uninstalling installed applications.
 * - Packages: List of packages with their use allowance.
 * - Blacklist: List of apps that are disabled.
 * - Whitelist: List of apps that stay enabled while all others are disabled.
 */

public class ApplicationControl extends OmaTreeNode {

    private static final String TAG = ApplicationControl.class.getSimpleName();

    // Property paths based on OMA DM Tree
    private static final String Path_Packages								= "./Ext/Samsung/Policy/ApplicationControl/Packages";
    private static final String Path_AllowYouTube							= "./Ext/Samsung/Policy/ApplicationControl/AllowYouTube";
    private static final String Path_AllowVoiceDialing						= "./Ext/Samsung/Policy/ApplicationControl/AllowVoiceDialing";
    private static final String Path_AllowNativeBrowser						= "./Ext/Samsung/Policy/ApplicationControl/AllowNativeBrowser";
    private static final String Path_AllowAppCenter							= "./Ext/Samsung/Policy/ApplicationControl/AllowAppCenter";
    private static final String Path_BlackList								= "./Ext/Samsung/Policy/ApplicationControl/BlackList";
    private static final String Path_WhiteList								= "./Ext/Samsung/Policy/ApplicationControl/WhiteList";
    private static final String Path_SystemBlackList                        = "./Ext/Samsung/Policy/ApplicationControl/SystemAppsBlackList";

    private ApplicationPolicyWrapper mApplicationPolicyManager;
    private Applications apps;

    /**
     * Shared by every instance. Only AddNode on the SystemAppsBlackList path sets it, and
     * ClearCache resets it to null. Both disableAllPackages variants read it, and while it is null
     * or empty they apply no extra filter.
     */
    private static String[] sysBlackListPackages;

    // Constructor
    public ApplicationControl(Context context, OmaTreeEngine engine) {
        super(context, engine);
        mApplicationPolicyManager = KnoxPolicyManager.getInstance(context).getApplicationPolicy();
        apps = new Applications(context);
    }

    /**
     * After this, disable passes apply no system blacklist until AddNode supplies a new one.
     */
    @Override
    public void ClearCache() {
        sysBlackListPackages = null;
    }

    /**
     * Disables all Apps in installed packages
     * EXCEPT the ones contained in pkgWhiteList.
     * Clears all previously allowed/disallowed apps by this OMA App.
     * Disables also all apps contained in the System BlackList
     */
    private void disableAllPackages(String [] pkgWhiteList) {

        // Own package name to be added to whitelist
        String myPackage = context.getPackageName();

        // Clear the lists managed by this app
        clearLists();

        apps.installed.refresh();

        // Disable all apps in the meta-list
        mApplicationPolicyManager.addAppPackageNameToBlackList(".*");      // This works as regex

        // Disable all installed packages except the whitelisted ones
        apps.installed.refresh();
        String[] pkgList = apps.installed.getIds();
        // Copied into a mutable list so whitelisted names can be removed. remove(Object) drops
        // only the first match and ignores absent names. Example: installed {a,b,c} with whitelist
        // {b,x} gives {a,c}.
        ArrayList<String> pkgBlackList = new ArrayList<String>();
        for (int i = 0; i < pkgList.length; i++) {
            pkgBlackList.add(pkgList[i]);
        }
        for (int i = 0; i < pkgWhiteList.length; i++) {
            pkgBlackList.remove(pkgWhiteList[i]);
        }
        mApplicationPolicyManager.setApplicationStateList(pkgBlackList.toArray(new String[pkgBlackList.size()]), false);

        String[] pkgSysBList = sysBlackListPackages;

        // Applied after the installed-list pass and regardless of pkgWhiteList. A whitelisted name
        // listed here is passed with false too, until a later call such as setWhiteList passes it
        // with true.
        if (pkgSysBList != null && pkgSysBList.length > 0) {
            mApplicationPolicyManager.setApplicationStateList(pkgSysBList, false);
        }

        Logger2.d(TAG, "Disabled All Apps", context);

        // The own package is not removed from pkgBlackList unless it is whitelisted, so it goes
        // through the disable pass above; these two calls come after that pass.
        mApplicationPolicyManager.addAppPackageNameToWhiteList(myPackage);
        mApplicationPolicyManager.setEnableApplication(myPackage);
    }

    /**
     * Disables all the packages installed on the Android device.
     * Clears all previously allowed/disallowed apps by this OMA App.
     * Disables also all apps contained in the System BlackList
     */
    private void disableAllPackages() {

        // Own package name to be added to whitelist
        String myPackage = context.getPackageName();

        // Clear the lists managed by this app
        clearLists();

        // Disable all apps in the meta-list
        mApplicationPolicyManager.addAppPackageNameToBlackList(".*");      // This works as regex

        // Disable all packages in list
        apps.installed.refresh();
        // With no whitelist, every installed package name goes in, the own package included.
        mApplicationPolicyManager.setApplicationStateList(apps.installed.getIds(),false);
        String[] pkgSysBList = sysBlackListPackages;

        if (pkgSysBList != null && pkgSysBList.length > 0) {
            mApplicationPolicyManager.setApplicationStateList(pkgSysBList, false);
        }

        Logger2.d(TAG, "Disabled All Apps", context);

        mApplicationPolicyManager.addAppPackageNameToWhiteList(myPackage);
        mApplicationPolicyManager.setEnableApplication(myPackage);

    }

    /**
     * Enables all the packages installed on the Android device.
     * Clears all previously allowed/disallowed apps by this OMA App.
     */
    private void enableAllPackages() {

        // Clear the lists managed by this app
        clearLists();

        // Get list of packages in Blocked list (for unblocking all apps)
        String[] pkgList = mApplicationPolicyManager.getApplicationStateList(false);
        // Runs after clearLists, so this app's own list entries are removed before the listed
        // packages are passed with true.
        mApplicationPolicyManager.setApplicationStateList(pkgList, true);

        Logger2.d(TAG, "Enabled all Apps", context);
    }

    /**
     * Clears all the lists (Black and White lists) of this app from Knox
     */
    private void clearLists() {

        // Clear my own package list (White List)
        List<AppControlInfo> whiteList = mApplicationPolicyManager.getAppPackageNamesAllWhiteLists();
        // Each admin has its own entry. Only entries whose adminPackageName equals this app's
        // package are touched, and lists of other admins stay as they are.
        if (whiteList != null) {
            for (int i = 0; i < whiteList.size(); i++) {
                AppControlInfo pkgList = whiteList.get(i);
                Logger2.d(TAG, "Admin: " + pkgList.adminPackageName, context);
                // Only remove from my own white list
                if (pkgList.adminPackageName.equals(context.getPackageName())) {
                    List<String> entries = pkgList.entries;
                    for (int j = 0; j < entries.size(); j++) {
                        Logger2.d(TAG, " Removing from white List: " + entries.get(j), context);
                        mApplicationPolicyManager.removeAppPackageNameFromWhiteList(entries.get(j));
                    }
                }
            }
        }

        // Clear my own black list
        List<AppControlInfo> blackList = mApplicationPolicyManager.getAppPackageNamesAllBlackLists();
        // Same ownership rule as the white list loop above.
        if (blackList != null) {
            for (int i = 0; i < blackList.size(); i++) {
                AppControlInfo pkgList = blackList.get(i);
                Logger2.d(TAG, "Admin: " + pkgList.adminPackageName, context);
                // Only remove from my own black list
                if (pkgList.adminPackageName.equals(context.getPackageName())) {
                    List<String> entries = pkgList.entries;
                    for (int j = 0; j < entries.size(); j++) {
                        Logger2.d(TAG, " Removing from black List: " + entries.get(j), context);
                        mApplicationPolicyManager.removeAppPackageNameFromBlackList(entries.get(j));
                    }
                }
            }
        }
    }

    /**
     * Disables all the packages listed as parameters, effectively
     * blacklisting them.
     */
    private void setBlackList(String[] pkgBlackList) {

        // Starting from the all-enabled state makes the new blacklist replace earlier state
        // instead of adding to it.
        enableAllPackages();

        // Disable the designated packages
        mApplicationPolicyManager.setApplicationStateList(pkgBlackList, false);

        // Blacklist those packages designated
        for (String pkg : pkgBlackList) {
            mApplicationPolicyManager.addAppPackageNameToBlackList(pkg);
            Logger2.d(TAG, "Black listing: " + pkg, context);
        }

        Logger2.d(TAG, "Disallowed Black List", context);
    }

    /**
     * Disables ALL the packages except the ones designated, effectively
     * white-listing them.
     */
    private void setWhiteList(String[] pkgWhiteList) {

        // Own package name to be added to whitelist
        String myPackage = context.getPackageName();

        // Disable all packages
        disableAllPackages(pkgWhiteList);

        // Enable whitelist packages
        mApplicationPolicyManager.setApplicationStateList(pkgWhiteList, true);

        // Allow each whitelisted package
        for (String pkg : pkgWhiteList) {
            // disableAllPackages already left these names out of its installed-list pass; this
            // loop and the setApplicationStateList call above run after it, so the whitelist ends
            // enabled even when a name also sits in the system blacklist.
            mApplicationPolicyManager.addAppPackageNameToWhiteList(pkg);
            Logger2.d(TAG, "Allowed Installation of: " + pkg, context);
        }

        // Allow own package too
        mApplicationPolicyManager.addAppPackageNameToWhiteList(myPackage);
        Logger2.d(TAG, "Allowed Installation of: " + myPackage, context);

        Logger2.d(TAG, "Enabled White List", context);
    }

    @Override
    public void CommitAdd(OmaTreeItem locItm) {

    }

    @Override
    public OmaTreeItem GetNode(String locUri) {
        // Split example: ".../ApplicationControl/Packages" gives 6 parts, and
        // ".../Packages/<PackageName>/Allow" gives 8, with the package name at index 6. split
        // drops trailing empty strings, so a trailing "/" still gives 6.
        String[] pathParts = locUri.split("/");

        // GET Device application list
        // ./Ext/Samsung/Policy/ApplicationControl/Packages
        // Returned data is separated by "/".
        if (locUri.startsWith(Path_Packages)) {
            if (pathParts.length == 6) {
                    // Ids joined with "/": {a,b} returns "a/b", and no installed ids return "".
                    String[] packages = apps.installed.getIds();
                    return new OmaTreeItem(locUri, "node", null, TextUtils.join("/", packages));
            }
            // ./Ext/Samsung/Policy/ApplicationControl/Packages/<PackageName>/Allow
            else if (pathParts.length == 8) {
                String pkgName = pathParts[6];
                if (pathParts[7].equals("Allow")) {
                    int isAllowed = mApplicationPolicyManager.getApplicationStateEnabled(pkgName) ? 1 : 0;
                    return new OmaTreeItem(locUri, "int", null, "" + isAllowed);
                }
            }
        }
        // Any other path or part count, or a last segment other than "Allow", returns null.
        return null;
    }

    @Override
    public int AddNode(OmaTreeItem locItm) {

        // It will only accept system blacklist
        if(locItm.LocURI.equals(Path_SystemBlackList)){
            String pkgListStr = locItm.Data;

            // Null or empty data keeps the previous system blacklist but still returns 200.
            // Splitting does no trimming: "a,b" gives {a,b}, while "a, b" gives {"a"," b"}.
            if(pkgListStr!=null && !pkgListStr.equals("")){
                String[] pkgList = pkgListStr.split(",");
                sysBlackListPackages = pkgList;
            }
            return 200;
        } else {
            // Any URI but SystemAppsBlackList is refused with 405.
            return 405;
        }
    }

    @Override
    public int ReplaceNode(OmaTreeItem locItm) {

        String locUri = locItm.LocURI;
        String[] pathParts = locUri.split("/");

        // White List
        // ./Ext/Samsung/Policy/ApplicationControl/WhiteList
        // Replaces the White List
        if (locUri.equals(Path_WhiteList)) {
            String pkgWhiteListStr = locItm.Data;

            if (pkgWhiteListStr == null || pkgWhiteListStr.equals("")) {
                Logger2.d(TAG, "Empty White List Received", context);
                // An array with one empty string matches no installed package name, so every
                // installed package is disabled.
                disableAllPackages(new String[]{""});
            } else {
                Logger2.d(TAG, "WhiteList Received: " + pkgWhiteListStr, context);
                // No trimming: "a,b" gives 2 apps, and "a,,b" gives 3 with an empty middle entry;
                // trailing commas are dropped by split.
                String[] pkgWhiteList = pkgWhiteListStr.split(",");
                Logger2.d(TAG, "Whitelisting " + pkgWhiteList.length + " Apps", context);
                setWhiteList(pkgWhiteList);
            }
            return 200;
        }
        // Black List
        // ./Ext/Samsung/Policy/ApplicationControl/BlackList
        else if (locUri.equals(Path_BlackList)) {
            String pkgBlackListStr = locItm.Data;

            if (pkgBlackListStr == null || pkgBlackListStr.equals("")) {
                Logger2.d(TAG, "Empty BLack List Received", context);
                // An empty blacklist means every package is enabled again.
                enableAllPackages();
            } else {
                Logger2.d(TAG, "BlackList Received: " + pkgBlackListStr, context);
                String[] pkgBlackList = pkgBlackListStr.split(",");
                Logger2.d(TAG, "Blacklisting " + pkgBlackList.length + " Apps", context);
                setBlackList(pkgBlackList);
            }
            return 200;
        }

        // All remaining paths need integer data; only exactly 1 means allow. Parsing runs before
        // path matching, so non-numeric or null data answers 400 even for an unknown path.
        boolean allow;
        try {
            allow = Integer.parseInt(locItm.Data) == 1;
        } catch (NumberFormatException e) {
            return 400;
        }
        // Boxed on purpose: null means no path matched (405), false means the policy call failed
        // (401).
        Boolean isSuccess = null;

        Logger2.info(TAG, "REPLACE: " +locUri + " allow=" +allow, context);


        // ./Ext/Samsung/Policy/ApplicationControl/AllowYouTube
        if (Path_AllowYouTube.equalsIgnoreCase(locUri)) {
            isSuccess = mApplicationPolicyManager.setYouTubeEnabled(allow);
            Logger2.info(TAG, "stage: 4", context);
        }

        // ./Ext/Samsung/Policy/ApplicationControl/AllowVoiceDialing"
        else if (Path_AllowVoiceDialing.equalsIgnoreCase(locUri)) {
            isSuccess = mApplicationPolicyManager.setVoiceDialerEnabled(allow);
            Logger2.info(TAG, "stage: 2", context);
        }

        // ./Ext/Samsung/Policy/ApplicationControl/AllowNativeBrowser"
        else if (Path_AllowNativeBrowser.equalsIgnoreCase(locUri)) {
            isSuccess = mApplicationPolicyManager.setAndroidBrowserEnabled(allow);
            Logger2.info(TAG, "stage: 3", context);
        }

        // ./Ext/Samsung/Policy/ApplicationControl/AllowAppCenter
        else if (Path_AllowAppCenter.equalsIgnoreCase(locUri)) {
            isSuccess = mApplicationPolicyManager.setAndroidMarketEnabled(allow);
            Logger2.info(TAG, "stage: 1", context);
        }

        // ./Ext/Samsung/Policy/ApplicationControl/Packages/<PackageName>/Allow
        else if (locUri.startsWith(Path_Packages) && pathParts.length == 8) {
            String pkgName = pathParts[6];
            // A last segment other than "Allow" leaves isSuccess null and yields 405.
            if (pathParts[7].equals("Allow")) {
                isSuccess = allow ? mApplicationPolicyManager.setEnableApplication(pkgName)
                        : mApplicationPolicyManager.setDisableApplication(pkgName);
                Logger2.info(TAG, "stage: 5", context);
            }
        }

        Logger2.info(TAG, "successful: " +isSuccess, context);
        if (isSuccess == null) {
            return 405;
        } else if (!isSuccess) {
            return 401;
        }
        return 200;
    }

    @Override
    public int DeleteNode(String locUri) {
        String[] pathParts = locUri.split("/");
        // ./Ext/Samsung/Policy/ApplicationControl/Installed/<PackageName>
        if (locUri.startsWith("./Ext/Samsung/Policy/ApplicationControl/Installed/") && pathParts.length == 7) {
            String pkgName = pathParts[6];
            // Checks run in a fixed order: a package that is not installed returns 500, a system
            // app returns 539, and only then is uninstalling tried.
            if (!mApplicationPolicyManager.isApplicationInstalled(pkgName)) {
                return 500;
            }

            if (apps.installed.isSystemApp(pkgName)) {
                return 539;
            }

            String appLabel = apps.getAppLabel(pkgName);
            Logger2.d(TAG, "App to be Uninstalled: " +appLabel, context);

            // The notification is shown only after the uninstall call succeeds; otherwise 401.
            if (mApplicationPolicyManager.uninstallApplication(pkgName, false)) {
                ApplicationsReceiver.showUninstalledNotification(context, appLabel);
                return 200;
            }
            return 401;
        }
        return 405;
    }

    @Override
    public int ExecuteNode(String locUri) {
        return 405;
    }

    /**
     * Only logs this app's own white and black list entries; nothing is changed.
     */
    public void printLists() {
        List<AppControlInfo> whiteList = mApplicationPolicyManager.getAppPackageNamesAllWhiteLists();
        if (whiteList != null) {
            for (int i = 0; i < whiteList.size(); i++) {
                AppControlInfo pkgList = whiteList.get(i);
                Logger2.d(TAG, "Admin: " + pkgList.adminPackageName, context);
                // Only my own white list
                if (pkgList.adminPackageName.equals(context.getPackageName())) {
                    List<String> entries = pkgList.entries;
                    for (int j = 0; j < entries.size(); j++) {
                        Logger2.d(TAG, "from white List: " + entries.get(j), context);
                    }
                }
            }
        }

        // My own black list
        List<AppControlInfo> blackList = mApplicationPolicyManager.getAppPackageNamesAllBlackLists();
        if (blackList != null) {
            for (int i = 0; i < blackList.size(); i++) {
                AppControlInfo pkgList = blackList.get(i);
                Logger2.d(TAG, "Admin: " + pkgList.adminPackageName, context);
                // Only my own black list
                if (pkgList.adminPackageName.equals(context.getPackageName())) {
                    List<String> entries = pkgList.entries;
                    for (int j = 0; j < entries.size(); j++) {
                        Logger2.d(TAG, "from black List: " + entries.get(j), context);
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the Knox SDK's application policy. Enabling, disabling, installing and uninstalling
 * go to the platform's PackageManager and PackageInstaller (Knox does them with system rights);
 * the black and white lists, installation blocks, runtime-permission rules and the built-in app
 * switches are kept for the calling admin.
 */
package com.samsung.android.knox.application;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private final Context context;
    private final AppControlInfo blackList = new AppControlInfo();
    private final AppControlInfo whiteList = new AppControlInfo();
    private final Set<String> installationDisabled = new HashSet<>();
    private final Set<String> disabledBuiltIns = new HashSet<>();
    private final Map<String, Map<String, Integer>> permissionStates = new HashMap<>();
    private int installationMode;

    public ApplicationPolicy(Context context) {
        this.context = context;
        blackList.adminPackageName = context.getPackageName();
        whiteList.adminPackageName = context.getPackageName();
    }

    private PackageManager pm() {
        return context.getPackageManager();
    }

    public boolean isApplicationInstalled(String packageName) {
        try {
            pm().getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean getApplicationStateEnabled(String packageName) {
        if (!isApplicationInstalled(packageName))
            return false;
        int state = pm().getApplicationEnabledSetting(packageName);
        return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
    }

    private boolean setState(String packageName, boolean enabled) {
        if (!isApplicationInstalled(packageName))
            return false;
        pm().setApplicationEnabledSetting(packageName, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        return setState(packageName, true);
    }

    public boolean setDisableApplication(String packageName) {
        return setState(packageName, false);
    }

    /** The installed packages whose enabled state is the given one. */
    public String[] getApplicationStateList(boolean enabled) {
        List<String> list = new ArrayList<>();
        for (PackageInfo info : pm().getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS)) {
            if (getApplicationStateEnabled(info.packageName) == enabled)
                list.add(info.packageName);
        }
        return list.toArray(new String[0]);
    }

    /** Sets each package's state; returns the packages that were changed. */
    public String[] setApplicationStateList(String[] packageNames, boolean enabled) {
        List<String> changed = new ArrayList<>();
        if (packageNames != null) {
            for (String packageName : packageNames) {
                if (setState(packageName, enabled))
                    changed.add(packageName);
            }
        }
        return changed.toArray(new String[0]);
    }

    private static boolean addTo(AppControlInfo list, String packageName) {
        if (packageName == null || packageName.isEmpty() || list.entries.contains(packageName))
            return false;
        return list.entries.add(packageName);
    }

    private static List<AppControlInfo> listOf(AppControlInfo list) {
        List<AppControlInfo> all = new ArrayList<>();
        if (!list.entries.isEmpty())
            all.add(list);
        return all;
    }

    public boolean addAppPackageNameToBlackList(String packageName) { return addTo(blackList, packageName); }
    public boolean removeAppPackageNameFromBlackList(String packageName) { return blackList.entries.remove(packageName); }
    public boolean addAppPackageNameToWhiteList(String packageName) { return addTo(whiteList, packageName); }
    public boolean removeAppPackageNameFromWhiteList(String packageName) { return whiteList.entries.remove(packageName); }
    public List<AppControlInfo> getAppPackageNamesAllBlackLists() { return listOf(blackList); }
    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() { return listOf(whiteList); }

    public void setApplicationInstallationEnabled(String packageName) { installationDisabled.remove(packageName); }
    public void setApplicationInstallationDisabled(String packageName) { installationDisabled.add(packageName); }
    public boolean getApplicationInstallationEnabled(String packageName) { return !installationDisabled.contains(packageName); }

    public boolean setApplicationInstallationMode(int mode) {
        installationMode = mode;
        return true;
    }

    /** Records the grant state of each permission for the package; 0 on success, -1 if it is not installed. */
    public int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int state) {
        if (appIdentity == null || !isApplicationInstalled(appIdentity.getPackageName()))
            return -1;
        Map<String, Integer> states = permissionStates.get(appIdentity.getPackageName());
        if (states == null)
            permissionStates.put(appIdentity.getPackageName(), states = new HashMap<>());
        for (String permission : permissions)
            states.put(permission, state);
        return 0;
    }

    private IntentSender statusReceiver(String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    /** Installs the APK file at the path through a PackageInstaller session. */
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        PackageInstaller installer = pm().getPackageInstaller();
        try (InputStream in = new FileInputStream(apkPath)) {
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(id);
            try (OutputStream out = session.openWrite("base.apk", 0, -1)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            session.commit(statusReceiver("com.samsung.android.knox.intent.action.INSTALL_STATUS"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        if (!isApplicationInstalled(packageName))
            return false;
        pm().getPackageInstaller().uninstall(packageName, statusReceiver("com.samsung.android.knox.intent.action.UNINSTALL_STATUS"));
        return true;
    }

    public boolean updateApplication(String packageName) {
        return isApplicationInstalled(packageName);
    }

    public boolean wipeApplicationData(String packageName) {
        return isApplicationInstalled(packageName);
    }

    private void builtIn(String name, boolean enabled) {
        if (enabled)
            disabledBuiltIns.remove(name);
        else
            disabledBuiltIns.add(name);
    }

    public void enableYouTube() { builtIn("YouTube", true); }
    public void disableYouTube() { builtIn("YouTube", false); }
    public void enableVoiceDialer() { builtIn("VoiceDialer", true); }
    public void disableVoiceDialer() { builtIn("VoiceDialer", false); }
    public void enableAndroidBrowser() { builtIn("AndroidBrowser", true); }
    public void disableAndroidBrowser() { builtIn("AndroidBrowser", false); }
    public void enableAndroidMarket() { builtIn("AndroidMarket", true); }
    public void disableAndroidMarket() { builtIn("AndroidMarket", false); }
}

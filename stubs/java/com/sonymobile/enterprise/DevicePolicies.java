/*
 * Stand-in for the device-policy part of Sony's enterprise API (see support/EnterpriseSupport):
 * restrictions, the Bluetooth permission, the application run and installation lists and the packet
 * filter rules. Absent off Sony devices. Each call wants an active device admin; what an admin sets
 * is kept for it for the process's life, and a get returns it.
 */
package com.sonymobile.enterprise;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePolicies {
    /** Per admin ("package/class"), each policy by name: a Boolean, an Integer or a List. */
    private static final Map<String, Map<String, Object>> admins = new HashMap<>();

    private final Context context;

    public DevicePolicies(Context context) {
        EnterpriseSupport.checkPresent();
        this.context = context;
    }

    private Map<String, Object> policies(ComponentName admin) {
        Configuration.checkAdmin(context, admin);
        synchronized (admins) {
            Map<String, Object> policies = admins.get(admin.flattenToShortString());
            if (policies == null)
                admins.put(admin.flattenToShortString(), policies = new HashMap<>());
            return policies;
        }
    }

    private void set(ComponentName admin, String policy, boolean disabled) {
        policies(admin).put(policy, disabled);
    }

    private boolean is(ComponentName admin, String policy) {
        return Boolean.TRUE.equals(policies(admin).get(policy));
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> list(ComponentName admin, String name) {
        Map<String, Object> policies = policies(admin);
        List<T> list = (List<T>) policies.get(name);
        if (list == null)
            policies.put(name, list = new ArrayList<>());
        return list;
    }

    public void setAutoSyncWhenRoamingDisabled(ComponentName admin, boolean disabled) { set(admin, "AutoSyncWhenRoaming", disabled); }
    public boolean isAutoSyncWhenRoamingDisabled(ComponentName admin) { return is(admin, "AutoSyncWhenRoaming"); }
    public void setBrowserDisabled(ComponentName admin, boolean disabled) { set(admin, "Browser", disabled); }
    public boolean isBrowserDisabled(ComponentName admin) { return is(admin, "Browser"); }
    public void setPopImapEmailDisabled(ComponentName admin, boolean disabled) { set(admin, "PopImapEmail", disabled); }
    public boolean isPopImapEmailDisabled(ComponentName admin) { return is(admin, "PopImapEmail"); }
    public void setNfcDisabled(ComponentName admin, boolean disabled) { set(admin, "Nfc", disabled); }
    public boolean isNfcDisabled(ComponentName admin) { return is(admin, "Nfc"); }
    public void setNonMarketAppsDisabled(ComponentName admin, boolean disabled) { set(admin, "NonMarketApps", disabled); }
    public boolean isNonMarketAppsDisabled(ComponentName admin) { return is(admin, "NonMarketApps"); }
    public void setDataRoamingDisabled(ComponentName admin, boolean disabled) { set(admin, "DataRoaming", disabled); }
    public boolean isDataRoamingDisabled(ComponentName admin) { return is(admin, "DataRoaming"); }
    public void setScreenshotDisabled(ComponentName admin, boolean disabled) { set(admin, "Screenshot", disabled); }
    public boolean isScreenshotDisabled(ComponentName admin) { return is(admin, "Screenshot"); }
    public void setSettingsDisabled(ComponentName admin, boolean disabled) { set(admin, "Settings", disabled); }
    public boolean isSettingsDisabled(ComponentName admin) { return is(admin, "Settings"); }
    public void setMountingExternalStorageDisabled(ComponentName admin, boolean disabled) { set(admin, "MountingExternalStorage", disabled); }
    public boolean isMountingExternalStorageDisabled(ComponentName admin) { return is(admin, "MountingExternalStorage"); }
    public void setTetheringDisabled(ComponentName admin, boolean disabled) { set(admin, "Tethering", disabled); }
    public boolean isTetheringDisabled(ComponentName admin) { return is(admin, "Tethering"); }
    public void setUsbMassStorageDisabled(ComponentName admin, boolean disabled) { set(admin, "UsbMassStorage", disabled); }
    public boolean isUsbMassStorageDisabled(ComponentName admin) { return is(admin, "UsbMassStorage"); }
    public void setWifiDisabled(ComponentName admin, boolean disabled) { set(admin, "Wifi", disabled); }
    public boolean isWifiDisabled(ComponentName admin) { return is(admin, "Wifi"); }

    /** 0 allowed (the default), 2 disallowed. */
    public void setBluetoothPermission(ComponentName admin, int permission) {
        policies(admin).put("BluetoothPermission", permission);
    }

    public int getBluetoothPermission(ComponentName admin) {
        Object permission = policies(admin).get("BluetoothPermission");
        return permission == null ? 0 : (Integer) permission;
    }

    /** Lists 0 and 1: the run black- and whitelist; 2 and 3: the installation black- and whitelist. */
    private static String applications(int list) {
        if (list < 0 || list > 3)
            throw new IllegalArgumentException("application list " + list);
        return "Applications" + list;
    }

    public void addApplicationsToList(ComponentName admin, String[] packageNames, int list) {
        if (packageNames == null)
            throw new IllegalArgumentException("no package names");
        List<String> applications = list(admin, applications(list));
        for (String packageName : packageNames)
            if (!applications.contains(packageName))
                applications.add(packageName);
    }

    public void removeAllApplicationsFromList(ComponentName admin, int list) {
        list(admin, applications(list)).clear();
    }

    public void addPacketFilterRulesToList(ComponentName admin, PacketFilterRule[] rules, int list) {
        if (rules == null)
            throw new IllegalArgumentException("no rules");
        list(admin, "PacketFilterRules" + list).addAll(Arrays.asList(rules));
    }

    public void removeAllPacketFilterRulesFromList(ComponentName admin) {
        Map<String, Object> policies = policies(admin);
        policies.keySet().removeIf(name -> name.startsWith("PacketFilterRules"));
    }

    public PacketFilterRule[] getPacketFilterRules(ComponentName admin, int list) {
        return this.<PacketFilterRule>list(admin, "PacketFilterRules" + list).toArray(new PacketFilterRule[0]);
    }
}

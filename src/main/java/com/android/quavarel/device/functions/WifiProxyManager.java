package com.android.quavarel.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import java.util.ArrayList;
import java.util.List;

import com.android.quavarel.knox.WifiController;
import com.android.quavarel.util.Logger2;

/**
 * Each per-SSID method reads the profile by SSID, changes one proxy field and writes the whole
 * profile back; an unknown SSID returns the default without writing.
 */
public class WifiProxyManager implements WifiController {
    private WifiPolicy wifiPolicy;
    private double apiLevel;
    private WifiAdminProfile adminProfile;
    private static final String logTag = "WifiProxyManager";

    WifiProxyManager(EnterpriseDeviceManager edm) {
        wifiPolicy = edm.getWifiPolicy();
        // Read once here and used only in log text.
        apiLevel = EnterpriseDeviceManager.getAPILevel();
        Logger2.c(logTag, "Samsung SDK version value: " + apiLevel);
    }

    @Override
    public boolean setNetworkProxyHostName(String ssid, String hostname) {
        boolean result = false;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            wifiProfile.proxyHostname = hostname;
            result = wifiPolicy.setWifiProfile(wifiProfile);
            Logger2.c(logTag, "setNetworkProxyHostName 5.5 + =  " + hostname + " : " + result);
        }
        return result;
    }

    @Override
    public boolean getAllowUserProfiles() {
        return wifiPolicy.getAllowUserProfiles(false);
    }

    @Override
    public int getNetworkProxyPort(String ssid) {
        // -1 is returned when no profile exists for the SSID.
        int port = -1;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            port = wifiProfile.proxyPort;
        }
        Logger2.c(logTag, "getNetworkProxyPort: V " + apiLevel + " = " + port);
        return port;
    }

    @Override
    public String getNetworkProxyHostName(String ssid) {
        // Empty string when no profile exists for the SSID, else its proxyHostname.
        String hostName = "";
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            hostName = wifiProfile.proxyHostname;
        }
        Logger2.c(logTag, "getNetworkProxyHostName: V " + apiLevel + " = " + hostName);
        return hostName;
    }

    @Override
    public boolean clearUrlsFromNetworkProxyBypassList(String ssid) {
        boolean result = false;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            // Replaces the bypass list with an empty one and saves it, so this call clears every
            // bypass entry.
            wifiProfile.proxyBypassList = new ArrayList<String>();
            result = wifiPolicy.setWifiProfile(wifiProfile);
        }
        Logger2.c(logTag, "clearUrlsFromNetworkProxyBypassList V : " + apiLevel + " : " + result);
        return result;
    }

    @Override
    public boolean getNetworkProxyEnabled(String ssid) {
        boolean proxyState = false;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            // Only proxyState 1 counts as enabled; any other stored value reads as false.
            proxyState = (wifiProfile.proxyState == 1) ? true : false;
        }
        Logger2.c(logTag, "getNetworkProxyEnabled V" + apiLevel + " = " + proxyState);
        return proxyState;
    }

    @Override
    public boolean setAllowUserProfiles(boolean enabled) {
        boolean result = wifiPolicy.setAllowUserProfiles(enabled);
        return result;
    }

    @Override
    public boolean setAllowUserPolicyChanges(boolean enabled) {
        boolean result = wifiPolicy.setAllowUserPolicyChanges(enabled);
        return result;
    }

    @Override
    public boolean setNetworkProxyEnabled(String ssid, boolean enabled) {
        boolean result = false;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            // Stores 1 or 0, the two values getNetworkProxyEnabled distinguishes.
            wifiProfile.proxyState = (enabled) ? 1 : 0;
            result = wifiPolicy.setWifiProfile(wifiProfile);
            Logger2.c(logTag, "setNetworkProxyEnabled 5.5 + =  " + enabled + " : " + result);
        }
        return result;
    }

    @Override
    public boolean addUrlForNetworkProxyBypass(String ssid, String url) {
        boolean result = false;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            // Appends to the stored list, so calling twice with the same value adds it twice.
            wifiProfile.proxyBypassList.add(url);
            result = wifiPolicy.setWifiProfile(wifiProfile);
        }
        Logger2.c(logTag, "addUrlForNetworkProxyBypass V " + apiLevel + " =  " + url + " : " + result);
        return result;
    }

    @Override
    public boolean removeNetworkConfiguration(String ssid) {
        return wifiPolicy.removeNetworkConfiguration(ssid);
    }

    @Override
    public List<String> getUrlsFromNetworkProxyBypassList(String ssid) {
        WifiAdminProfile profile = wifiPolicy.getWifiProfile(ssid);
        List<String> urlList = null;
        // Null, not an empty list, when no profile exists; the log then shows 0.
        urlList = (profile != null) ? profile.proxyBypassList : null;
        Logger2.c(logTag, "getUrlsFromNetworkProxyBypassList: V " + apiLevel + " = "
                + ((urlList != null) ? urlList.size() : 0));
        return urlList;
    }

    @Override
    public boolean setWifiProfile(WifiAdminProfile adminProfile) {
        // Writes the given profile through setWifiProfile, the same call the per-field setters
        // use.
        boolean isCreated = wifiPolicy.setWifiProfile(adminProfile);
        return isCreated;
    }

    @Override
    public boolean setNetworkProxyPort(String ssid, int port) {
        boolean result = false;
        WifiAdminProfile wifiProfile = wifiPolicy.getWifiProfile(ssid);
        if (wifiProfile != null) {
            // The value is written into proxyPort, the field getNetworkProxyPort reads back.
            wifiProfile.proxyPort = port;
            result = wifiPolicy.setWifiProfile(wifiProfile);
            Logger2.c(logTag, "setNetworkProxyPort 5.5 + =  " + port + " : " + result);
        }
        return result;
    }

    @Override
    public WifiAdminProfile getWifiProfile(String ssid) {
        return wifiPolicy.getWifiProfile(ssid);
    }
}

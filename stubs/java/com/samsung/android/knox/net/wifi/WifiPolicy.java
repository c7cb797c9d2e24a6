/* Stand-in for the Knox SDK's Wi-Fi policy: the networks an admin set, by SSID, and what users may change. */
package com.samsung.android.knox.net.wifi;

import java.util.LinkedHashMap;
import java.util.Map;

public class WifiPolicy {
    private final Map<String, WifiAdminProfile> profiles = new LinkedHashMap<>();
    private boolean allowUserProfiles = true, allowUserPolicyChanges = true;

    /** Adds or replaces the network named by the profile's SSID; false without an SSID. */
    public boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null || profile.ssid.isEmpty())
            return false;
        profiles.put(profile.ssid, profile.copy());
        return true;
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        WifiAdminProfile profile = profiles.get(ssid);
        return profile == null ? null : profile.copy();
    }

    public boolean removeNetworkConfiguration(String ssid) { return profiles.remove(ssid) != null; }

    public boolean setAllowUserProfiles(boolean allow) { allowUserProfiles = allow; return true; }
    public boolean getAllowUserProfiles(boolean showMsg) { return allowUserProfiles; }
    public boolean setAllowUserPolicyChanges(boolean allow) { allowUserPolicyChanges = allow; return true; }
}

/* Stand-in for the Knox SDK's VPN policy: the admin's VPN profiles by name, and the always-on one. */
package com.samsung.android.knox.net.vpn;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class VpnPolicy {
    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();
    private String alwaysOn;

    public boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profiles.containsKey(profile.profileName))
            return false;
        profiles.put(profile.profileName, profile);
        states.put(profile.profileName, "DISCONNECTED");
        return true;
    }

    public void deleteProfile(String name) {
        profiles.remove(name);
        states.remove(name);
        if (name != null && name.equals(alwaysOn))
            alwaysOn = null;
    }

    public String[] getVpnList() { return profiles.keySet().toArray(new String[0]); }

    public boolean setAlwaysOnProfile(String name) {
        if (!profiles.containsKey(name))
            return false;
        alwaysOn = name;
        return true;
    }

    public String getAlwaysOnProfile() { return alwaysOn; }
    public String getState(String name) { return states.get(name); }

    private String field(String name, Function<VpnAdminProfile, String> get) {
        VpnAdminProfile profile = profiles.get(name);
        return profile == null ? null : get.apply(profile);
    }

    public String getType(String name) { return field(name, p -> p.vpnType); }
    public String getServerName(String name) { return field(name, p -> p.serverName); }
    public String getUserName(String name) { return field(name, p -> p.userName); }
    public String getUserPassword(String name) { return field(name, p -> p.userPassword); }
    public String getIpSecIdentifier(String name) { return field(name, p -> p.ipsecIdentifier); }
    public String getIPSecPreSharedKey(String name) { return field(name, p -> p.ipsecPreSharedKey); }
    public String getL2TPSecret(String name) { return field(name, p -> p.l2tpSecret); }
    public String getOcspServerUrl(String name) { return field(name, p -> p.ocspServerUrl); }
    public String getId(String name) { return field(name, p -> p.id); }
}

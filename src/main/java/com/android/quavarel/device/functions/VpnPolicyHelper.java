package com.android.quavarel.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

import com.android.quavarel.knox.VpnController;

/**
 * Thin adapter from VpnController to Knox VpnPolicy; each method forwards one call, so results and
 * nulls come straight from VpnPolicy.
 */
public class VpnPolicyHelper implements VpnController {
    private VpnPolicy vpnPolicy;

    VpnPolicyHelper(EnterpriseDeviceManager edm) {
        vpnPolicy = edm.getVpnPolicy();
    }

    @Override
    public String getIpSecIdentifier(String profileName) {
        return vpnPolicy.getIpSecIdentifier(profileName);
    }

    @Override
    public String getUserPassword(String profileName) {
        return vpnPolicy.getUserPassword(profileName);
    }

    @Override
    public void deleteProfile(String profileName) {
        vpnPolicy.deleteProfile(profileName);
    }

    @Override
    public String[] getVpnList() {
        return vpnPolicy.getVpnList();
    }

    @Override
    public String getL2TPSecret(String profileName) {
        return vpnPolicy.getL2TPSecret(profileName);
    }

    @Override
    public String getOcspServerUrl(String profileName) {
        return vpnPolicy.getOcspServerUrl(profileName);
    }

    @Override
    public String getAlwaysOnProfile() {
        return vpnPolicy.getAlwaysOnProfile();
    }

    @Override
    public String getState(String profileName) {
        return vpnPolicy.getState(profileName);
    }

    @Override
    public String getIPSecPreSharedKey(String profileName) {
        return vpnPolicy.getIPSecPreSharedKey(profileName);
    }

    @Override
    public String getId(String profileName) {
        return vpnPolicy.getId(profileName);
    }

    @Override
    public boolean isL2TPSecretEnabled(String profileName) {
        // True whenever getL2TPSecret is non-null, which here means VpnPolicy.getL2TPSecret
        // returned a value.
        String secret = getL2TPSecret(profileName);
        return (secret != null);
    }

    @Override
    public boolean createProfile(VpnAdminProfile adminProfile) {
        // Returns VpnPolicy's own success flag; false means the profile was not created.
        boolean createStatus = vpnPolicy.createProfile(adminProfile);
        return createStatus;
    }

    @Override
    public String getType(String profileName) {
        return vpnPolicy.getType(profileName);
    }

    @Override
    public String getUserName(String profileName) {
        return vpnPolicy.getUserName(profileName);
    }

    @Override
    public String getServerName(String profileName) {
        return vpnPolicy.getServerName(profileName);
    }

    @Override
    public boolean setAlwaysOnProfile(String profileName) {
        // Calls setAlwaysOnProfile, so this changes the always-on profile as well as returning its
        // success flag.
        boolean status = vpnPolicy.setAlwaysOnProfile(profileName);
        return status;
    }
}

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
    public String getVpnConfig(String profileName) {
        return vpnPolicy.getIpSecIdentifier(profileName);
    }

    @Override
    public String getVpnType(String profileName) {
        return vpnPolicy.getUserPassword(profileName);
    }

    @Override
    public void removeVpn(String profileName) {
        vpnPolicy.deleteProfile(profileName);
    }

    @Override
    public String[] getVpnList() {
        return vpnPolicy.getVpnList();
    }

    @Override
    public String getVpnStatus(String profileName) {
        return vpnPolicy.getL2TPSecret(profileName);
    }

    @Override
    public String getVpnServer(String profileName) {
        return vpnPolicy.getOcspServerUrl(profileName);
    }

    @Override
    public String getActiveVpn() {
        return vpnPolicy.getAlwaysOnProfile();
    }

    @Override
    public String getState(String profileName) {
        return vpnPolicy.getState(profileName);
    }

    @Override
    public String getVpnUser(String profileName) {
        return vpnPolicy.getIPSecPreSharedKey(profileName);
    }

    @Override
    public String getVpnPassword(String profileName) {
        return vpnPolicy.getId(profileName);
    }

    @Override
    public boolean isVpnEnabled(String profileName) {
        // True whenever getVpnStatus is non-null, which here means VpnPolicy.getL2TPSecret
        // returned a value.
        String status = getVpnStatus(profileName);
        return (status != null);
    }

    @Override
    public boolean addVpnProfile(VpnAdminProfile adminProfile) {
        // Returns VpnPolicy's own success flag; false means the profile was not created.
        boolean createStatus = vpnPolicy.createProfile(adminProfile);
        return createStatus;
    }

    @Override
    public String getVpnCertificate(String profileName) {
        return vpnPolicy.getType(profileName);
    }

    @Override
    public String getVpnDns(String profileName) {
        return vpnPolicy.getUserName(profileName);
    }

    @Override
    public String getVpnGateway(String profileName) {
        return vpnPolicy.getServerName(profileName);
    }

    @Override
    public boolean isVpnConnected(String profileName) {
        // Calls setAlwaysOnProfile, so this changes the always-on profile as well as returning its
        // success flag.
        boolean status = vpnPolicy.setAlwaysOnProfile(profileName);
        return status;
    }
}

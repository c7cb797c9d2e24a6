/* Stand-in for the Knox SDK's VPN profile record. */
package com.samsung.android.knox.net.vpn;

public class VpnAdminProfile {
    public String profileName, vpnType, serverName, userName, userPassword, ipsecIdentifier, ipsecPreSharedKey,
            l2tpSecret, ocspServerUrl, id;
}

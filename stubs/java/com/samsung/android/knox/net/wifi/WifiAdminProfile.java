/* Stand-in for the Knox SDK's Wi-Fi network profile record. */
package com.samsung.android.knox.net.wifi;

import java.util.ArrayList;
import java.util.List;

public class WifiAdminProfile {
    public String ssid, security, wepKey1, userIdentity, psk, clientCertification, caCertificate, proxyHostname;
    public int wepKeyId, proxyPort, proxyState;
    public List<String> proxyBypassList = new ArrayList<>();

    WifiAdminProfile copy() {
        WifiAdminProfile c = new WifiAdminProfile();
        c.ssid = ssid; c.security = security; c.wepKey1 = wepKey1; c.userIdentity = userIdentity; c.psk = psk;
        c.clientCertification = clientCertification; c.caCertificate = caCertificate; c.proxyHostname = proxyHostname;
        c.wepKeyId = wepKeyId; c.proxyPort = proxyPort; c.proxyState = proxyState;
        c.proxyBypassList = proxyBypassList == null ? null : new ArrayList<>(proxyBypassList);
        return c;
    }
}

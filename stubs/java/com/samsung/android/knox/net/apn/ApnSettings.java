/* Stand-in for the Knox SDK's APN record. */
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    public long id = -1;
    public String apn, name, mcc, mnc, mmsc, mmsPort, mmsProxy, proxy, server, type, user, password,
            protocol, roamingProtocol;
    public int authType = -1;
    public int port = -1;

    ApnSettings copy() {
        ApnSettings c = new ApnSettings();
        c.id = id; c.apn = apn; c.name = name; c.mcc = mcc; c.mnc = mnc; c.mmsc = mmsc; c.mmsPort = mmsPort;
        c.mmsProxy = mmsProxy; c.proxy = proxy; c.server = server; c.type = type; c.user = user;
        c.password = password; c.protocol = protocol; c.roamingProtocol = roamingProtocol;
        c.authType = authType; c.port = port;
        return c;
    }
}

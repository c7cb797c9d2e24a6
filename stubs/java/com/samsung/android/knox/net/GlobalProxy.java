/* Stand-in for the Knox SDK's global proxy: one proxy for the device, set or removed (null). */
package com.samsung.android.knox.net;

import java.util.ArrayList;

public class GlobalProxy {
    private ProxyProperties proxy;

    public ProxyProperties getGlobalProxy() {
        return proxy;
    }

    /** 1 when applied, -1 for a proxy without a host name. */
    public int setGlobalProxy(ProxyProperties properties) {
        if (properties == null) {
            proxy = null;
            return 1;
        }
        if (properties.getHostname() == null || properties.getHostname().isEmpty())
            return -1;
        ProxyProperties stored = new ProxyProperties();
        stored.setHostname(properties.getHostname());
        stored.setPortNumber(properties.getPortNumber());
        stored.setExclusionList(properties.getExclusionList() == null ? null : new ArrayList<>(properties.getExclusionList()));
        proxy = stored;
        return 1;
    }
}

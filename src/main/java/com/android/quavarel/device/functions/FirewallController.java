/*
 * Applies Knox network policy. Global proxy settings go through GlobalProxy, while domain blocking
 * and the firewall switch go through Firewall. Firewall calls count as success on SUCCESS or
 * NO_CHANGES. Proxy calls count as success only when setGlobalProxy returns 1.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.ProxyHostControl;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy calls go to GlobalProxy. getDenyDomains and addDomainFilterRule work on the deny domains
 * of firewall domain filter rules.
 */
public class FirewallController implements ProxyHostControl {

    private Firewall firewall;
    /**
     * Both handles are taken from the same EnterpriseDeviceManager in the constructor.
     */
    private GlobalProxy globalProxy;

    FirewallController(EnterpriseDeviceManager edm){
        firewall = edm.getFirewall();
        globalProxy = edm.getGlobalProxy();
    }

    @Override
    public ProxyProperties getProxyProperties() {
        return globalProxy.getGlobalProxy();
    }

    /**
     * Reads the deny list of the first rule returned for a null filter. An empty rule list gives
     * an empty list.
     */
    @Override
    public List<String> getDenyDomains() {
        List<DomainFilterRule> rules = firewall.getDomainFilterRules(null);
        return rules.isEmpty() ? new ArrayList<>() : rules.get(0).getDenyDomains();
    }

    @Override
    public boolean addDomainFilterRule(List<String> domains) {
        // Builds one rule for AppIdentity "*", with the given domains as the deny list and an
        // empty allow list.
        AppIdentity appIdentity = new AppIdentity("*", null);
        List<String> allowDomains = new ArrayList<>();
        List<DomainFilterRule> domainFilterRules = new ArrayList<>();
        domainFilterRules.add(new DomainFilterRule(appIdentity, domains, allowDomains));
        // Only one rule is sent, so only the first response is read.
        FirewallResponse firewallResponse = firewall.addDomainFilterRules(domainFilterRules)[0];
        switch (firewallResponse.getResult()) {
            // NO_CHANGES falls through to SUCCESS, so an unchanged policy still counts as success.
            case SUCCESS:
            case NO_CHANGES:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isFirewallEnabled() {
        return firewall.isFirewallEnabled();
    }

    @Override
    public boolean enableFirewall(boolean enable) {
        FirewallResponse firewallResponse = firewall.enableFirewall(enable);
        // NO_CHANGES counts as success, as in the domain rule methods.
        return (firewallResponse.getResult().equals(FirewallResponse.Result.SUCCESS)
                || firewallResponse.getResult().equals(FirewallResponse.Result.NO_CHANGES));
    }

    @Override
    public boolean setProxyWithExclusions(String hostName, int port, List<String> domains) {
        // Example: hostName h, port 8080 and domains [d] fill the hostname, port and exclusion
        // list. A setGlobalProxy result of 1 gives true; 0 or any other value gives false.
        ProxyProperties proxyProperties = new ProxyProperties();
        proxyProperties.setHostname(hostName );
        proxyProperties.setPortNumber(port);
        proxyProperties.setExclusionList(domains);
        return globalProxy.setGlobalProxy(proxyProperties) == 1;
    }

    @Override
    public boolean clearProxy() {
        // Passes null instead of properties; success again means a return value of 1.
        return globalProxy.setGlobalProxy(null) == 1;
    }

    public boolean clearDomainFilterRules() {
        // Passes DomainFilterRule.CLEAR_ALL, reads only the first response, and applies the same
        // SUCCESS or NO_CHANGES test as addDomainFilterRule.
        FirewallResponse firewallResponse = firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL)[0];
        switch (firewallResponse.getResult())
        {
            case SUCCESS:
            case NO_CHANGES:
                return true;
            default:
                return false;
        }
    }
}

/* Stand-in for the Knox SDK's domain filter rule: for one app (or "*"), the domains denied and allowed. */
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class DomainFilterRule {
    /** Given to Firewall.removeDomainFilterRules, removes every rule. */
    public static final List<DomainFilterRule> CLEAR_ALL = new ArrayList<>();

    private final AppIdentity application;
    private final List<String> denyDomains;
    private final List<String> allowDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        this.application = application;
        this.denyDomains = denyDomains;
        this.allowDomains = allowDomains;
    }

    public AppIdentity getApplication() { return application; }
    public List<String> getDenyDomains() { return denyDomains; }
    public List<String> getAllowDomains() { return allowDomains; }
}

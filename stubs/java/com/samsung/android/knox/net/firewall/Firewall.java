/*
 * Stand-in for the Knox SDK's firewall: the admin's domain filter rules, one per app (rules added
 * for an app already listed are merged into its rule), and whether the firewall is enabled.
 */
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Firewall {
    private final Map<String, DomainFilterRule> rules = new LinkedHashMap<>();
    private boolean enabled;

    private static String packageOf(DomainFilterRule rule) {
        return rule.getApplication() == null ? null : rule.getApplication().getPackageName();
    }

    private static List<String> union(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        for (String s : b)
            if (!all.contains(s))
                all.add(s);
        return all;
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules.size()];
        for (int i = 0; i < responses.length; i++) {
            DomainFilterRule rule = newRules.get(i);
            String pkg = packageOf(rule);
            if (pkg == null || rule.getDenyDomains() == null || rule.getAllowDomains() == null) {
                responses[i] = new FirewallResponse(FirewallResponse.Result.FAILED);
                continue;
            }
            DomainFilterRule old = rules.get(pkg);
            DomainFilterRule merged = old == null ? new DomainFilterRule(rule.getApplication(),
                    new ArrayList<>(rule.getDenyDomains()), new ArrayList<>(rule.getAllowDomains()))
                    : new DomainFilterRule(old.getApplication(), union(old.getDenyDomains(), rule.getDenyDomains()),
                    union(old.getAllowDomains(), rule.getAllowDomains()));
            boolean changed = old == null || merged.getDenyDomains().size() != old.getDenyDomains().size()
                    || merged.getAllowDomains().size() != old.getAllowDomains().size();
            rules.put(pkg, merged);
            responses[i] = new FirewallResponse(changed ? FirewallResponse.Result.SUCCESS : FirewallResponse.Result.NO_CHANGES);
        }
        return responses;
    }

    /** Removes the rules of the apps named (every rule for CLEAR_ALL); one response. */
    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> toRemove) {
        int before = rules.size();
        if (toRemove == DomainFilterRule.CLEAR_ALL)
            rules.clear();
        else
            for (DomainFilterRule rule : toRemove)
                rules.remove(packageOf(rule));
        return new FirewallResponse[] { new FirewallResponse(rules.size() == before
                ? FirewallResponse.Result.NO_CHANGES : FirewallResponse.Result.SUCCESS) };
    }

    /** The rules of the packages named, or every rule for null. */
    public List<DomainFilterRule> getDomainFilterRules(List<String> packageNames) {
        List<DomainFilterRule> list = new ArrayList<>();
        for (Map.Entry<String, DomainFilterRule> e : rules.entrySet())
            if (packageNames == null || packageNames.contains(e.getKey()))
                list.add(e.getValue());
        return list;
    }

    public boolean isFirewallEnabled() {
        return enabled;
    }

    public FirewallResponse enableFirewall(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return new FirewallResponse(changed ? FirewallResponse.Result.SUCCESS : FirewallResponse.Result.NO_CHANGES);
    }
}

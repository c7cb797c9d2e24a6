package com.android.quavarel.knox;

import com.samsung.android.knox.net.ProxyProperties;

import java.util.List;

/**
 * Domain lists are passed and returned as List<String>. setProxyWithExclusions sets a string,
 * an int and a list together in one call.
 */
public abstract interface ProxyHostControl {
  public abstract ProxyProperties getProxyProperties();

  public abstract List<String> getDenyDomains();

  public abstract boolean addDomainFilterRule(List<String> denyDomains);

  public abstract boolean isFirewallEnabled();

  public abstract boolean enableFirewall(boolean enable);

  public abstract boolean setProxyWithExclusions(String hostName, int port, List<String> exclusionList);

  public abstract boolean clearProxy();
}

package com.android.quavarel.knox;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import java.util.List;

/**
 * Networks are addressed by a string key. Profiles are passed in and returned as WifiAdminProfile.
 */
public abstract interface WifiController {
  public abstract boolean setNetworkProxyHostName(String ssid, String hostname);
  
  public abstract boolean getAllowUserProfiles();
  
  public abstract int getNetworkProxyPort(String ssid);
  
  public abstract String getNetworkProxyHostName(String ssid);
  
  public abstract boolean clearUrlsFromNetworkProxyBypassList(String ssid);
  
  public abstract boolean getNetworkProxyEnabled(String ssid);
  
  public abstract boolean setAllowUserProfiles(boolean enabled);
  
  public abstract boolean setAllowUserPolicyChanges(boolean enabled);
  
  public abstract boolean setNetworkProxyEnabled(String ssid, boolean enabled);
  
  public abstract boolean addUrlForNetworkProxyBypass(String ssid, String url);
  
  public abstract boolean removeNetworkConfiguration(String ssid);
  
  /**
   * Takes a string key and returns a List<String>, unlike the other queries here.
   */
  public abstract List<String> getUrlsFromNetworkProxyBypassList(String ssid);
  
  public abstract boolean setWifiProfile(WifiAdminProfile adminProfile);
  
  /**
   * Takes a string key and an int, and returns a boolean outcome.
   */
  public abstract boolean setNetworkProxyPort(String ssid, int port);
  
  public abstract WifiAdminProfile getWifiProfile(String ssid);
}

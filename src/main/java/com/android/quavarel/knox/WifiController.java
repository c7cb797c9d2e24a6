package com.android.quavarel.knox;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import java.util.List;

/**
 * Networks are addressed by a string key. Profiles are passed in and returned as WifiAdminProfile.
 */
public abstract interface WifiController {
  public abstract boolean setNetworkProxyHostName(String paramString1, String paramString2);
  
  public abstract boolean getAllowUserProfiles();
  
  public abstract int getNetworkProxyPort(String paramString);
  
  public abstract String getNetworkProxyHostName(String paramString);
  
  public abstract boolean clearUrlsFromNetworkProxyBypassList(String paramString);
  
  public abstract boolean getNetworkProxyEnabled(String paramString);
  
  public abstract boolean setAllowUserProfiles(boolean paramBoolean);
  
  public abstract boolean setAllowUserPolicyChanges(boolean paramBoolean);
  
  public abstract boolean setNetworkProxyEnabled(String paramString, boolean paramBoolean);
  
  public abstract boolean addUrlForNetworkProxyBypass(String paramString1, String paramString2);
  
  public abstract boolean removeNetworkConfiguration(String paramString);
  
  /**
   * Takes a string key and returns a List<String>, unlike the other queries here.
   */
  public abstract List<String> getUrlsFromNetworkProxyBypassList(String paramString);
  
  public abstract boolean setWifiProfile(WifiAdminProfile paramWifiAdminProfile);
  
  /**
   * Takes a string key and an int, and returns a boolean outcome.
   */
  public abstract boolean setNetworkProxyPort(String paramString, int paramInt);
  
  public abstract WifiAdminProfile getWifiProfile(String paramString);
}

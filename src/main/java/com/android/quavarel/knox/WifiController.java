package com.android.quavarel.knox;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import java.util.List;

/**
 * Networks are addressed by a string key. Profiles are passed in and returned as WifiAdminProfile.
 */
public abstract interface WifiController {
  public abstract boolean setWifiCredentials(String paramString1, String paramString2);
  
  public abstract boolean isWifiEnabled();
  
  public abstract int getWifiSecurityType(String paramString);
  
  public abstract String getWifiPassword(String paramString);
  
  public abstract boolean isWifiHidden(String paramString);
  
  public abstract boolean isWifiSaved(String paramString);
  
  public abstract boolean setWifiEnabled(boolean paramBoolean);
  
  public abstract boolean setWifiAutoConnect(boolean paramBoolean);
  
  public abstract boolean setWifiHidden(String paramString, boolean paramBoolean);
  
  public abstract boolean setWifiPassword(String paramString1, String paramString2);
  
  public abstract boolean removeWifi(String paramString);
  
  /**
   * Takes a string key and returns a List<String>, unlike the other queries here.
   */
  public abstract List<String> getWifiScanList(String paramString);
  
  public abstract boolean addWifiProfile(WifiAdminProfile paramWifiAdminProfile);
  
  /**
   * Takes a string key and an int, and returns a boolean outcome.
   */
  public abstract boolean setWifiPriority(String paramString, int paramInt);
  
  public abstract WifiAdminProfile getWifiProfile(String paramString);
}

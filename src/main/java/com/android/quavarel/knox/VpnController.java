package com.android.quavarel.knox;

import com.samsung.android.knox.net.vpn.VpnAdminProfile;

/**
 * Profiles are looked up by a string key, and almost every getter returns a String.
 */
public abstract interface VpnController {
  public abstract String getIpSecIdentifier(String profileName);
  
  public abstract String getUserPassword(String profileName);
  
  public abstract void deleteProfile(String profileName);
  
  public abstract String[] getVpnList();
  
  public abstract String getL2TPSecret(String profileName);
  
  public abstract String getOcspServerUrl(String profileName);
  
  public abstract String getAlwaysOnProfile();
  
  public abstract String getIPSecPreSharedKey(String profileName);
  
  public abstract String getId(String profileName);
  
  public abstract boolean isL2TPSecretEnabled(String profileName);
  
  /**
   * This is the only member that takes a VpnAdminProfile rather than a string key.
   */
  public abstract boolean createProfile(VpnAdminProfile adminProfile);
  
  public abstract String getType(String profileName);
  
  public abstract String getUserName(String profileName);
  
  public abstract String getServerName(String profileName);
  
  public abstract boolean setAlwaysOnProfile(String profileName);
  
  public abstract String getState(String profileName);
}

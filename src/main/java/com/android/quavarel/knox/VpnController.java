package com.android.quavarel.knox;

import com.samsung.android.knox.net.vpn.VpnAdminProfile;

/**
 * Profiles are looked up by a string key, and almost every getter returns a String.
 */
public abstract interface VpnController {
  public abstract String getIpSecIdentifier(String paramString);
  
  public abstract String getUserPassword(String paramString);
  
  public abstract void deleteProfile(String paramString);
  
  public abstract String[] getVpnList();
  
  public abstract String getL2TPSecret(String paramString);
  
  public abstract String getOcspServerUrl(String paramString);
  
  public abstract String getAlwaysOnProfile();
  
  public abstract String getIPSecPreSharedKey(String paramString);
  
  public abstract String getId(String paramString);
  
  public abstract boolean isL2TPSecretEnabled(String paramString);
  
  /**
   * This is the only member that takes a VpnAdminProfile rather than a string key.
   */
  public abstract boolean createProfile(VpnAdminProfile paramVpnAdminProfile);
  
  public abstract String getType(String paramString);
  
  public abstract String getUserName(String paramString);
  
  public abstract String getServerName(String paramString);
  
  public abstract boolean setAlwaysOnProfile(String paramString);
  
  public abstract String getState(String paramString);
}

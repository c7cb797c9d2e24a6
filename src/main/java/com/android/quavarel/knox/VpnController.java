package com.android.quavarel.knox;

import com.samsung.android.knox.net.vpn.VpnAdminProfile;

/**
 * Profiles are looked up by a string key, and almost every getter returns a String.
 */
public abstract interface VpnController {
  public abstract String getVpnConfig(String paramString);
  
  public abstract String getVpnType(String paramString);
  
  public abstract void removeVpn(String paramString);
  
  public abstract String[] getVpnList();
  
  public abstract String getVpnStatus(String paramString);
  
  public abstract String getVpnServer(String paramString);
  
  public abstract String getActiveVpn();
  
  public abstract String getVpnUser(String paramString);
  
  public abstract String getVpnPassword(String paramString);
  
  public abstract boolean isVpnEnabled(String paramString);
  
  /**
   * This is the only member that takes a VpnAdminProfile rather than a string key.
   */
  public abstract boolean addVpnProfile(VpnAdminProfile paramVpnAdminProfile);
  
  public abstract String getVpnCertificate(String paramString);
  
  public abstract String getVpnDns(String paramString);
  
  public abstract String getVpnGateway(String paramString);
  
  public abstract boolean isVpnConnected(String paramString);
  
  public abstract String getState(String paramString);
}

package com.android.quavarel.knox;

/**
 * The setAllow methods take the new permission and return a boolean outcome. The is methods only
 * read state.
 */
public abstract interface FeatureFlags {
  public abstract boolean setAllowBluetooth(boolean paramBoolean);
  
  public abstract boolean setAllowWifi(boolean paramBoolean);
  
  public abstract boolean setAllowCamera(boolean paramBoolean);
  
  public abstract boolean setAllowMicrophone(boolean paramBoolean);
  
  public abstract boolean setAllowScreenCapture(boolean paramBoolean);
  
  /**
   * NFC is the only feature here with both a query and a setter, setAllowNfc.
   */
  public abstract boolean isAllowedNfc();
  
  public abstract boolean setAllowUsb(boolean paramBoolean);
  
  public abstract boolean isLocked();
  
  public abstract boolean isEnabledGps();
  
  public abstract boolean isStorageEncrypted();
  
  public abstract boolean setAllowSettings(boolean paramBoolean);
  
  public abstract boolean isSafeMode();
  
  public abstract boolean setAllowTethering(boolean paramBoolean);
  
  public abstract boolean isRooted();
  
  public abstract boolean setAllowVpn(boolean paramBoolean);
  
  public abstract boolean isAdbEnabled();
  
  public abstract boolean setAllowSms(boolean paramBoolean);
  
  public abstract boolean setAllowMms(boolean paramBoolean);
  
  public abstract boolean isDeveloperMode();
  
  public abstract boolean isUnknownSourcesAllowed();
  
  public abstract boolean setAllowAirplane(boolean paramBoolean);
  
  public abstract boolean setAllowHotspot(boolean paramBoolean);
  
  public abstract boolean isBackupEnabled();
  
  public abstract boolean isDataRoaming();
  
  public abstract boolean isSdCardMounted();
  
  public abstract boolean setAllowOta(boolean paramBoolean);
  
  public abstract boolean isLocationEnabled();
  
  public abstract boolean setAllowNfc(boolean paramBoolean);
}

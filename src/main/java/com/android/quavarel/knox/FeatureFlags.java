package com.android.quavarel.knox;

/**
 * The setAllow methods take the new permission and return a boolean outcome. The is methods only
 * read state.
 */
public abstract interface FeatureFlags {
  public abstract boolean setAllowCellularData(boolean paramBoolean);
  
  public abstract boolean setAllowGoogleCrashReport(boolean paramBoolean);
  
  public abstract boolean setAllowScreenCapture(boolean paramBoolean);
  
  public abstract boolean isSettingsChangesAllowed(boolean paramBoolean);
  
  public abstract boolean setAllowClipboard(boolean paramBoolean);
  
  /**
   * Reads the cellular data setting that setAllowCellularData writes.
   */
  public abstract boolean isCellularDataAllowed();
  
  public abstract boolean setAllowUsbMediaPlayer(boolean paramBoolean);
  
  public abstract boolean isClipboardAllowed();
  
  public abstract boolean isWifiTetheringEnabled();
  
  public abstract boolean isNfcStateChangeAllowed();
  
  public abstract boolean setAllowBluetooth(boolean paramBoolean);
  
  public abstract boolean isSdCardEnabled();
  
  public abstract boolean setAllowWifi(boolean paramBoolean);
  
  public abstract boolean isWifiEnabled();
  
  public abstract boolean setAllowWifiTethering(boolean paramBoolean);
  
  public abstract boolean isGoogleCrashReportAllowed();
  
  public abstract boolean setAllowSdCard(boolean paramBoolean);
  
  public abstract boolean setAllowBackup(boolean paramBoolean);
  
  public abstract boolean isFactoryResetAllowed();
  
  public abstract boolean isBluetoothEnabled();
  
  public abstract boolean setAllowSettingsChanges(boolean paramBoolean);
  
  public abstract boolean setAllowNfcStateChange(boolean paramBoolean);
  
  public abstract boolean isCameraEnabled();
  
  public abstract boolean isUsbMediaPlayerAvailable();
  
  public abstract boolean isBackupAllowed();
  
  public abstract boolean setAllowCamera(boolean paramBoolean);
  
  public abstract boolean isScreenCaptureEnabled();
  
  public abstract boolean setAllowFactoryReset(boolean paramBoolean);
}

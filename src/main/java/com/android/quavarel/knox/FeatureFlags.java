package com.android.quavarel.knox;

/**
 * The setAllow methods take the new permission and return a boolean outcome. The is methods only
 * read state.
 */
public abstract interface FeatureFlags {
  public abstract boolean setAllowCellularData(boolean allow);
  
  public abstract boolean setAllowGoogleCrashReport(boolean allow);
  
  public abstract boolean setAllowScreenCapture(boolean allow);
  
  public abstract boolean isSettingsChangesAllowed(boolean showMsg);
  
  public abstract boolean setAllowClipboard(boolean allow);
  
  /**
   * Reads the cellular data setting that setAllowCellularData writes.
   */
  public abstract boolean isCellularDataAllowed();
  
  public abstract boolean setAllowUsbMediaPlayer(boolean allow);
  
  public abstract boolean isClipboardAllowed();
  
  public abstract boolean isWifiTetheringEnabled();
  
  public abstract boolean isNfcStateChangeAllowed();
  
  public abstract boolean setAllowBluetooth(boolean allow);
  
  public abstract boolean isSdCardEnabled();
  
  public abstract boolean setAllowWifi(boolean allow);
  
  public abstract boolean isWifiEnabled();
  
  public abstract boolean setAllowWifiTethering(boolean allow);
  
  public abstract boolean isGoogleCrashReportAllowed();
  
  public abstract boolean setAllowSdCard(boolean allow);
  
  public abstract boolean setAllowBackup(boolean allow);
  
  public abstract boolean isFactoryResetAllowed();
  
  public abstract boolean isBluetoothEnabled();
  
  public abstract boolean setAllowSettingsChanges(boolean allow);
  
  public abstract boolean setAllowNfcStateChange(boolean allow);
  
  public abstract boolean isCameraEnabled();
  
  public abstract boolean isUsbMediaPlayerAvailable();
  
  public abstract boolean isBackupAllowed();
  
  public abstract boolean setAllowCamera(boolean allow);
  
  public abstract boolean isScreenCaptureEnabled();
  
  public abstract boolean setAllowFactoryReset(boolean allow);
}

package com.android.quavarel.knox;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.AppControlInfo;

import java.util.List;

/**
 * Most members take a package name string and return a boolean. setApplicationInstallationMode
 * takes an int instead.
 */
public abstract interface AppControlManager {
  
  public abstract String[] getApplicationStateList(boolean enabled);
  
  /**
   * Unlike the boolean setters, this returns an int. It takes an AppIdentity, a list of strings
   * and an int.
   */
  public abstract int applyRuntimePermissions(AppIdentity appIdentity, List<String> permissions, int grantState);
  
  public abstract List<AppControlInfo> getAppPackageNamesAllBlackLists();
  
  public abstract boolean removeAppPackageNameFromBlackList(String packageName);
  
  public abstract void setApplicationInstallationEnabled(String packageName);
  
  public abstract boolean setAndroidBrowserEnabled(boolean enabled);
  
  public abstract boolean isApplicationInstalled(String packageName);
  
  public abstract void setApplicationInstallationDisabled(String packageName);
  
  public abstract boolean removeAppPackageNameFromWhiteList(String packageName);
  
  public abstract boolean setBlockAll(boolean enabled);
  
  public abstract boolean setEnableApplication(String packageName);
  
  public abstract boolean setAndroidMarketEnabled(boolean enabled);
  
  public abstract boolean addAppPackageNameToWhiteList(String packageName);
  
  /**
   * Takes a String array plus a flag and returns a String array rather than a boolean.
   */
  public abstract String[] setApplicationStateList(String[] packageNames, boolean enabled);
  
  public abstract boolean setYouTubeEnabled(boolean enabled);
  
  public abstract boolean setDisableApplication(String packageName);
  
  public abstract boolean updateApplication(String packageName);
  
  public abstract boolean getApplicationInstallationEnabled(String packageName);
  
  public abstract boolean addAppPackageNameToBlackList(String packageName);
  
  public abstract boolean wipeApplicationData(String packageName);
  
  public abstract boolean uninstallApplication(String packageName, boolean keepData);
  
  public abstract boolean setVoiceDialerEnabled(boolean enabled);
  
  public abstract boolean installApplication(String apkPath, boolean installOnSdCard);
  
  public abstract boolean setApplicationInstallationMode(int mode);
  
  public abstract boolean getApplicationStateEnabled(String packageName);
  
  public abstract List<AppControlInfo> getAppPackageNamesAllWhiteLists();
}

package com.android.quavarel.knox;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.AppControlInfo;

import java.util.List;

/**
 * Most members take a package name string and return a boolean. setApplicationInstallationMode
 * takes an int instead.
 */
public abstract interface AppControlManager {
  
  public abstract String[] getApplicationStateList(boolean paramBoolean);
  
  /**
   * Unlike the boolean setters, this returns an int. It takes an AppIdentity, a list of strings
   * and an int.
   */
  public abstract int applyRuntimePermissions(AppIdentity paramAppIdentity, List<String> paramList, int paramInt);
  
  public abstract List<AppControlInfo> getAppPackageNamesAllBlackLists();
  
  public abstract boolean removeAppPackageNameFromBlackList(String paramString);
  
  public abstract void setApplicationInstallationEnabled(String paramString);
  
  public abstract boolean setAndroidBrowserEnabled(boolean paramBoolean);
  
  public abstract boolean isApplicationInstalled(String paramString);
  
  public abstract void setApplicationInstallationDisabled(String paramString);
  
  public abstract boolean removeAppPackageNameFromWhiteList(String paramString);
  
  public abstract boolean setBlockAll(boolean paramBoolean);
  
  public abstract boolean setEnableApplication(String paramString);
  
  public abstract boolean setAndroidMarketEnabled(boolean paramBoolean);
  
  public abstract boolean addAppPackageNameToWhiteList(String paramString);
  
  /**
   * Takes a String array plus a flag and returns a String array rather than a boolean.
   */
  public abstract String[] setApplicationStateList(String[] paramArrayOfString, boolean paramBoolean);
  
  public abstract boolean setYouTubeEnabled(boolean paramBoolean);
  
  public abstract boolean setDisableApplication(String paramString);
  
  public abstract boolean updateApplication(String paramString);
  
  public abstract boolean getApplicationInstallationEnabled(String paramString);
  
  public abstract boolean addAppPackageNameToBlackList(String paramString);
  
  public abstract boolean wipeApplicationData(String paramString);
  
  public abstract boolean uninstallApplication(String paramString, boolean paramBoolean);
  
  public abstract boolean setVoiceDialerEnabled(boolean paramBoolean);
  
  public abstract boolean installApplication(String paramString, boolean paramBoolean);
  
  public abstract boolean setApplicationInstallationMode(int paramInt);
  
  public abstract boolean getApplicationStateEnabled(String paramString);
  
  public abstract List<AppControlInfo> getAppPackageNamesAllWhiteLists();
}

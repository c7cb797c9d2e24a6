package com.android.quavarel.knox;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.AppControlInfo;

import java.util.List;

/**
 * Most members take a package name string and return a boolean. isUidBlocked takes an int instead.
 */
public abstract interface AppControlManager {
  
  public abstract String[] getPackageList(boolean paramBoolean);
  
  /**
   * Unlike the boolean setters, this returns an int. It takes an AppIdentity, a list of strings
   * and an int.
   */
  public abstract int addAppControlRule(AppIdentity paramAppIdentity, List<String> paramList, int paramInt);
  
  public abstract List<AppControlInfo> getAppControlInfoList();
  
  public abstract boolean isPackageBlocked(String paramString);
  
  public abstract void clearPackage(String paramString);
  
  public abstract boolean setPolicyEnabled(boolean paramBoolean);
  
  public abstract boolean isPackageAllowed(String paramString);
  
  public abstract void addPackage(String paramString);
  
  public abstract boolean isPackageWhitelisted(String paramString);
  
  public abstract boolean setBlockAll(boolean paramBoolean);
  
  public abstract boolean isPackageListed(String paramString);
  
  public abstract boolean setFirewallEnabled(boolean paramBoolean);
  
  public abstract boolean isAppHidden(String paramString);
  
  /**
   * Takes a String array plus a flag and returns a String array rather than a boolean.
   */
  public abstract String[] filterPackages(String[] paramArrayOfString, boolean paramBoolean);
  
  public abstract boolean setAllowAll(boolean paramBoolean);
  
  public abstract boolean isPackageRestricted(String paramString);
  
  public abstract boolean isPackageDisabled(String paramString);
  
  public abstract boolean isPackageSuspended(String paramString);
  
  public abstract boolean isAppBlocked(String paramString);
  
  public abstract boolean isAppAllowed(String paramString);
  
  public abstract boolean setAppEnabled(String paramString, boolean paramBoolean);
  
  public abstract boolean setUninstallBlocked(boolean paramBoolean);
  
  public abstract boolean setPackageRestricted(String paramString, boolean paramBoolean);
  
  public abstract boolean isUidBlocked(int paramInt);
  
  public abstract boolean isAppUninstallable(String paramString);
  
  public abstract List<AppControlInfo> getAppControlList();
}

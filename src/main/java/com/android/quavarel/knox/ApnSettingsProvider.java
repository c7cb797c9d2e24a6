package com.android.quavarel.knox;

import com.samsung.android.knox.net.apn.ApnSettings;

import java.util.List;

/**
 * APN entries are addressed by a long id. addApn returns a long, and getApn, removeApn and
 * setPreferredApn each take one.
 */
public abstract interface ApnSettingsProvider {
  public abstract ApnSettings getApn(long paramLong);
  
  public abstract long addApn(ApnSettings paramApnSettings);
  
  public abstract List<ApnSettings> getApnList();
  
  public abstract boolean removeApn(long paramLong);
  
  public abstract ApnSettings getDefaultApn();
  
  public abstract boolean setPreferredApn(long paramLong);
}

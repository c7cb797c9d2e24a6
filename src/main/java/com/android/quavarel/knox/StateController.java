package com.android.quavarel.knox;

/**
 * Three roaming flags, data, sync and push, each with a query and a boolean-returning setter.
 */
public abstract interface StateController {
  public abstract boolean isRoamingDataEnabled();
  
  public abstract boolean setRoamingSync(boolean paramBoolean);
  
  public abstract boolean isRoamingPushEnabled();
  
  public abstract boolean setRoamingPush(boolean paramBoolean);
  
  public abstract boolean setRoamingData(boolean paramBoolean);
  
  public abstract boolean isRoamingSyncEnabled();
}

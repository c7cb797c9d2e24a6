package com.android.quavarel.knox;

/**
 * Three roaming flags, data, sync and push, each with a query and a boolean-returning setter.
 */
public abstract interface StateController {
  public abstract boolean isRoamingDataEnabled();
  
  public abstract boolean setRoamingSync(boolean enabled);
  
  public abstract boolean isRoamingPushEnabled();
  
  public abstract boolean setRoamingPush(boolean enabled);
  
  public abstract boolean setRoamingData(boolean enabled);
  
  public abstract boolean isRoamingSyncEnabled();
}

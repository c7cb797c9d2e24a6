package com.android.quavarel.knox;

/**
 * Contract with two boolean queries, one boolean setter and one String accessor.
 */
public abstract interface StatusProvider {
  public abstract boolean isStatusOk();
  
  public abstract boolean setAdminRemovable(boolean removable);
  
  public abstract boolean isAdminRemovable();
  
  public abstract String getStatusMessage();
}

package com.android.quavarel.knox;

/**
 * Contract with two boolean queries, one boolean setter and one String accessor.
 */
public abstract interface StatusProvider {
  public abstract boolean isStatusOk();
  
  public abstract boolean setStatus(boolean paramBoolean);
  
  public abstract boolean isStatusReady();
  
  public abstract String getStatusMessage();
}

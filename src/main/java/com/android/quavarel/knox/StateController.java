package com.android.quavarel.knox;

/**
 * Three flags, ready, connected and secure, each with a query and a boolean-returning setter.
 */
public abstract interface StateController {
  public abstract boolean isReady();
  
  public abstract boolean setReady(boolean paramBoolean);
  
  public abstract boolean isConnected();
  
  public abstract boolean setConnected(boolean paramBoolean);
  
  public abstract boolean setSecure(boolean paramBoolean);
  
  public abstract boolean isSecure();
}

package com.android.quavarel.knox;

/**
 * Each setter takes a single flag and reports its outcome as a boolean. The remaining members only
 * query state.
 */
public abstract interface FeatureToggle {
  public abstract boolean setEnabled(boolean paramBoolean);
  
  public abstract boolean isEnabled();
  
  public abstract boolean setFlag(boolean paramBoolean);
  
  public abstract boolean setMode(boolean paramBoolean);
  
  public abstract boolean setState(boolean paramBoolean);
  
  public abstract boolean isActive();
  
  public abstract boolean setVisible(boolean paramBoolean);
  
  public abstract boolean isSupported();
  
  public abstract boolean isReady();
  
  public abstract boolean isConfigured();
}

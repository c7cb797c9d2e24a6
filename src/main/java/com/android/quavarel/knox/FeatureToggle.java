package com.android.quavarel.knox;

/**
 * Each setter takes a single flag and reports its outcome as a boolean. The remaining members only
 * query state.
 */
public abstract interface FeatureToggle {
  public abstract boolean setCookiesEnabled(boolean enabled);
  
  public abstract boolean isJavaScriptEnabled();
  
  public abstract boolean setAutoFillEnabled(boolean enabled);
  
  public abstract boolean setJavaScriptEnabled(boolean enabled);
  
  public abstract boolean setForceFraudWarningEnabled(boolean enabled);
  
  public abstract boolean isAutoFillEnabled();
  
  public abstract boolean setPopupsEnabled(boolean enabled);
  
  public abstract boolean isForceFraudWarningEnabled();
  
  public abstract boolean isPopupsEnabled();
  
  public abstract boolean isCookiesEnabled();
}

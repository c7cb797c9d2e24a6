package com.android.quavarel.knox;

/**
 * enforcePasswordChange takes no argument. The other two read and set whether biometric
 * authentication is enabled for an int type.
 */
public abstract interface BooleanSetting {
  public abstract boolean enforcePasswordChange();
  
  public abstract boolean isBiometricAuthenticationEnabled(int typeFeature);
  
  public abstract boolean setBiometricAuthenticationEnabled(int typeFeature, boolean enable);
}

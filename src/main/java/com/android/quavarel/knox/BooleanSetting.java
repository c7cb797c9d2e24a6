package com.android.quavarel.knox;

/**
 * isOn takes no argument. The other two read and set a boolean stored under an int key.
 */
public abstract interface BooleanSetting {
  public abstract boolean isOn();
  
  public abstract boolean isEnabledFor(int paramInt);
  
  public abstract boolean setEnabledFor(int paramInt, boolean paramBoolean);
}

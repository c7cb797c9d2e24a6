package com.android.quavarel.knox;

import com.samsung.android.knox.net.ProxyProperties;

public abstract interface ProxyController {
  public abstract ProxyProperties getProxy();
  
  public abstract boolean isNfcStateChangeAllowed();
  
  public abstract boolean allowNfcStateChange(boolean allow);
  
  /**
   * Returns an int, while the other setter here returns a boolean.
   */
  public abstract int applyProxy(ProxyProperties proxyProperties);
}

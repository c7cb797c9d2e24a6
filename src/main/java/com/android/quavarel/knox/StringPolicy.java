package com.android.quavarel.knox;

/**
 * Allowed and blocked are separate queries, and nothing in the interface stops a string from being
 * reported as neither or as both.
 */
public abstract interface StringPolicy {
  public abstract boolean isAllowed(String paramString);
  
  public abstract boolean isBlocked(String paramString);
}

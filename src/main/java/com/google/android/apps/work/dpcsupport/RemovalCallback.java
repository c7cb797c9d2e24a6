/*
 * Callback a caller extends to learn whether work account removal succeeded or why it failed.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class RemovalCallback {
  public abstract void onFailure(RemovalError error);
  
  public abstract void onSuccess();
  
  public enum RemovalError {
    EXCEPTION_REMOVING_ACCOUNT, FAILED_PRECONDITION
  }
}

/*
 * Removes every account of the work type on the device and reports the outcome through a
 * RemovalCallback. removeWorkAccounts first requires Play Services to be installed and up to date,
 * then asks the helper to remove each account, and calls exactly one callback method on every
 * path.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

public class WorkAccountRemover {
  private final Context context;
  
  private final WorkAccountApiHelper workAccountHelper;
  
  private RemovalCallback callback;
  
  WorkAccountRemover(Context context) {
    this(context, new WorkAccountApiHelper(context));
  }
  
  @VisibleForTesting
  WorkAccountRemover(Context context, WorkAccountApiHelper workAccountApiHelper) {
    this.context = context;
    this.workAccountHelper = workAccountApiHelper;
  }
  
  private void notifyFailure(final RemovalCallback.RemovalError error) {
    this.callback.onFailure(error);
  }
  
  /**
   * Every account is tried even after one fails, because &= does not short-circuit; no accounts
   * counts as success. Example: results true, false, true give false.
   */
  private boolean allAccountsRemoved(Account[] accounts) {
    if (accounts.length == 0)
      return true; 
    boolean bool = true;
    for (Account account : accounts) {
      WorkAccountApiHelper workAccountApiHelper = this.workAccountHelper;
      bool &= workAccountApiHelper.removeAccount(account);
    } 
    return bool;
  }
  
  private void notifySuccess() {
    this.callback.onSuccess();
  }
  
  /**
   * Blocking, so it must run on a worker thread; the callback is invoked on that same thread.
   */
  @WorkerThread
  void removeWorkAccounts(RemovalCallback callback) {
    this.callback = callback;
    PlayVersionChecker playVersionChecker = new PlayVersionChecker(this.context);
    try {
      if (!playVersionChecker.isPlayServicesUpToDate()) {
        Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before removing accounts.");
        notifyFailure(RemovalCallback.RemovalError.FAILED_PRECONDITION);
        return;
      } 
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Play Services not found on device.");
      notifyFailure(RemovalCallback.RemovalError.FAILED_PRECONDITION);
      return;
    } 
    if (allAccountsRemoved(AccountManager.get(this.context).getAccountsByType("com.google.work"))) {
      notifySuccess();
      return;
    } 
    notifyFailure(RemovalCallback.RemovalError.EXCEPTION_REMOVING_ACCOUNT);
  }
}

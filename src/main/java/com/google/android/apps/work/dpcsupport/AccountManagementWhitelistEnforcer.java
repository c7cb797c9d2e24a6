/*
 * Lets a device or profile owner limit which account types may be managed, and keeps that limit
 * applied as packages are installed or changed. enforceWhitelist checks ownership on the calling
 * thread, then hands a WhitelistStore setup task to the executor, which saves the admin and
 * whitelist and applies them. ContinuousEnforcer receives package added or changed broadcasts,
 * builds a WhitelistStore from the broadcast context and runs its enforcement task, which re-reads
 * the saved state. The static registered flag links register to the setup task's check on API 26
 * and later.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public final class AccountManagementWhitelistEnforcer {
  private final WhitelistStore whitelistStore;
  
  private final DeviceOwnerChecker deviceOwnerChecker;
  
  private final ComponentName adminComponent;
  
  private final Executor executor;
  
  private final AuthenticatorTypesGetter authenticatorTypesGetter;
  
  public AccountManagementWhitelistEnforcer(Context context, ComponentName adminComponent) {
    this(context, adminComponent, new HandlerThreadExecutor(), new AuthenticatorTypesGetter());
  }
  
  @VisibleForTesting
  AccountManagementWhitelistEnforcer(Context context, ComponentName adminComponent, Executor executor, AuthenticatorTypesGetter authenticatorTypesGetter) {
    // Both nulls are rejected before any field is set, so a bad argument fails at construction
    // instead of later on the executor thread.
    if (context == null)
      throw new NullPointerException("Context cannot be null"); 
    if (adminComponent == null)
      throw new NullPointerException("Admin component cannot be null"); 
    this.adminComponent = adminComponent;
    this.deviceOwnerChecker = new DeviceOwnerChecker(context);
    this.whitelistStore = new WhitelistStore(context);
    this.executor = executor;
    this.authenticatorTypesGetter = authenticatorTypesGetter;
  }
  
  /**
   * The ownership check is synchronous, so a non-owner gets a SecurityException at the call; the
   * rest runs on the executor and reports problems only through the log. A null whitelist skips
   * the registration check in the setup task and enables every authenticator type.
   */
  public void enforceWhitelist(@Nullable Set<String> whitelist) {
    if (!this.deviceOwnerChecker.isDeviceOrProfileOwner())
      throw new SecurityException("Caller is not a device or profile owner"); 
    this.executor.execute(this.whitelistStore.createSetupTask(this.adminComponent, whitelist, this.authenticatorTypesGetter));
  }
  
  public static final class ContinuousEnforcer extends BroadcastReceiver {
    /**
     * Set only by register and never cleared here; on API 26 and later the setup task refuses a
     * non-null whitelist while this is false.
     */
    static boolean registered;
    
    private final AuthenticatorTypesGetter authenticatorTypesGetter;
    
    private final Executor executor;
    
    public ContinuousEnforcer() {
      this(new HandlerThreadExecutor(), new AuthenticatorTypesGetter());
    }
    
    /**
     * The receiver is registered at runtime through the device admin service rather than declared
     * in the manifest, and the returned instance is the one registered.
     */
    @TargetApi(26)
    public static BroadcastReceiver register(DeviceAdminService deviceAdminService) {
      IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
      intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
      // Package broadcasts carry a package: URI, and a filter with no data scheme would match none
      // of them.
      intentFilter.addDataScheme("package");
      ContinuousEnforcer continuousEnforcer = new ContinuousEnforcer();
      deviceAdminService.registerReceiver(continuousEnforcer, intentFilter);
      registered = true;
      return continuousEnforcer;
    }
    
    @VisibleForTesting
    ContinuousEnforcer(Executor executor, AuthenticatorTypesGetter authenticatorTypesGetter) {
      this.executor = executor;
      this.authenticatorTypesGetter = authenticatorTypesGetter;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Any other intent is ignored, so the work below runs only for package added or changed
      // broadcasts with a package URI.
      if (("android.intent.action.PACKAGE_ADDED".equals(action) || "android.intent.action.PACKAGE_CHANGED".equals(action))
          && "package".equals(intent.getScheme())) {
        // Re-applies the stored whitelist off the main thread and keeps the broadcast alive until done
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        WhitelistStore whitelistStore = new WhitelistStore(context);
        // Wrapping the Runnable in a FutureTask with a null result makes done() run whether the
        // task finishes, throws or is cancelled, so finish() is reached on every path.
        FutureTask<Void> futureTask = new FutureTask<Void>(whitelistStore.createEnforcementTask(this.authenticatorTypesGetter), null) {
            @Override
            protected void done() {
              pendingResult.finish();
            }
          };
        this.executor.execute(futureTask);
      }
    }
  }
}

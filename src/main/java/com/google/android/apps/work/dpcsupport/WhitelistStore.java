/*
 * Persists an admin component and an account-type whitelist in shared preferences and turns them
 * into device policy calls. createSetupTask saves the values the caller gives and applies them at
 * once; createEnforcementTask later reloads the saved values and applies them again, so it does
 * nothing until setup has saved a non-null whitelist. Both return Runnables for the caller to
 * schedule. Applying walks every authenticator type reported for the device, enabling management
 * for listed types and disabling the rest.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.List;
import java.util.Set;

class WhitelistStore {
  @VisibleForTesting
  static final String keyAdminComponent = "key_admin_component";
  
  @VisibleForTesting
  static final String keyWhitelist = "key_account_management_whitelist";
  
  /**
   * The file is named after the enforcer class, so every WhitelistStore in the app reads and
   * writes the same preferences.
   */
  @VisibleForTesting
  static final String prefsName = AccountManagementWhitelistEnforcer.class.getName();
  
  private final Context context;
  
  WhitelistStore(Context context) {
    this.context = context;
  }
  
  /**
   * Only types returned by the getter are touched, so a whitelist entry with no matching
   * authenticator has no effect. A null whitelist enables every type and an empty one disables
   * every type. Example: whitelist {com.google} with types [com.google, com.example] leaves
   * com.google enabled and disables com.example.
   */
  private void applyAccountPolicies(ComponentName adminComponent, @Nullable Set<String> whitelist, Iterable<String> authenticatorTypes) {
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager)this.context.getSystemService("device_policy");
    for (String accountType : authenticatorTypes) {
      boolean enabled = false;
      if (whitelist == null || whitelist.contains(accountType))
        enabled = true; 
      devicePolicyManager.setAccountManagementDisabled(adminComponent, accountType, !enabled);
      Log.d("dpcsupport", String.format("account management for type %s: %s", new Object[] { accountType, enabled ? "ENABLED" : "DISABLED" }));
    } 
  }
  
  @Nullable
  private Set<String> loadWhitelist() {
    // Returns null if setup never ran, and also after setup saved a null whitelist, because
    // putStringSet with null removes the key.
    return this.context.getSharedPreferences(prefsName, 0).getStringSet(keyWhitelist, null);
  }
  
  @Nullable
  private ComponentName loadAdminComponent() {
    String str = this.context.getSharedPreferences(prefsName, 0).getString(keyAdminComponent, null);
    // unflattenFromString returns null for a malformed string, which callers treat the same as a
    // missing admin.
    return (str != null) ? ComponentName.unflattenFromString(str) : null;
  }
  
  /**
   * Used before API 26, when ContinuousEnforcer must come from the manifest: lists receivers for a
   * package-added broadcast with an empty package URI and matches an enabled one by class name.
   */
  private boolean isEnforcerRegistered() {
    PackageManager packageManager = this.context.getApplicationContext().getPackageManager();
    Intent intent = new Intent("android.intent.action.PACKAGE_ADDED");
    intent.setData(Uri.fromParts("package", "", null));
    List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
    if (list != null)
      for (ResolveInfo resolveInfo : list) {
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo.isEnabled() && activityInfo.name.equals(AccountManagementWhitelistEnforcer.ContinuousEnforcer.class.getName()))
          return true; 
      }  
    return false;
  }
  
  private void saveWhitelist(ComponentName adminComponent, @Nullable Set<String> whitelist) {
    // commit writes synchronously, so the values are stored before applyAccountPolicies runs and
    // before any later enforcement task reads them.
    this.context.getSharedPreferences(prefsName, 0)
      .edit()
      .putString(keyAdminComponent, adminComponent.flattenToString())
      .putStringSet(keyWhitelist, whitelist)
      .commit();
  }
  
  Runnable createEnforcementTask(final AuthenticatorTypesGetter authenticatorTypesGetter) {
    return new Runnable() {
        public void run() {
          // Ownership is checked again because this runs later from a broadcast, separately from
          // the check in enforceWhitelist.
          if (!(new DeviceOwnerChecker(WhitelistStore.this.context)).isDeviceOrProfileOwner()) {
            Log.e("dpcsupport", "Unable to enforce account management whitelist: caller is not device/profile owner");
            return;
          } 
          ComponentName componentName = WhitelistStore.this.loadAdminComponent();
          Set<String> set = WhitelistStore.this.loadWhitelist();
          // Both values are required; since a saved null whitelist reads back as null, enforcement
          // never re-enables every type on its own.
          if (componentName == null || set == null) {
            Log.e("dpcsupport", "Unable to enforce account management whitelist: whitelist has not been set up");
            return;
          } 
          WhitelistStore.this.applyAccountPolicies(componentName, set, authenticatorTypesGetter.getAuthenticatorTypes(WhitelistStore.this.context));
        }
      };
  }
  
  Runnable createSetupTask(final ComponentName adminComponent, @Nullable final Set<String> whitelist, final AuthenticatorTypesGetter authenticatorTypesGetter) {
    return new Runnable() {
        public void run() {
          // Registration is required only for a non-null whitelist; when it is missing the task
          // returns before anything is saved or applied.
          if (whitelist != null)
            if (Build.VERSION.SDK_INT >= 26) {
              // On API 26 and later the receiver is registered at runtime, so the flag set by
              // register is checked instead of the manifest.
              if (!AccountManagementWhitelistEnforcer.ContinuousEnforcer.registered) {
                Log.e("dpcsupport", String.format("Please register %s with the DeviceAdminService", new Object[] { AccountManagementWhitelistEnforcer.ContinuousEnforcer.class
                        .getName() }));
                return;
              } 
            } else if (!WhitelistStore.this.isEnforcerRegistered()) {
              Log.e("dpcsupport", String.format("Please ensure that %s has been declared in the Manifest.", new Object[] { AccountManagementWhitelistEnforcer.ContinuousEnforcer.class
                        .getName() }));
              return;
            }  
          WhitelistStore.this.saveWhitelist(adminComponent, whitelist);
          WhitelistStore.this.applyAccountPolicies(adminComponent, whitelist, authenticatorTypesGetter.getAuthenticatorTypes(WhitelistStore.this.context));
        }
      };
  }
}

/*
 * Handles device-admin broadcasts for the app: deactivation, password changes, boot and
 * user-present events, and the end of managed-profile or device-owner provisioning. onReceive
 * builds a fresh DeviceAdminController in the admin field on every broadcast, handles a few
 * actions itself, and passes the rest to the framework base class, which dispatches them to the
 * overridden callbacks. Provisioning extras are copied into ActivationPreferences, and the stored
 * password policy is pushed back to DevicePolicyManager on boot. After provisioning, which branch
 * runs depends on whether the app turned out to be profile owner, device owner or neither.
 */
package com.welrerel.omadm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PersistableBundle;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.androidforwork.utils.NotifyUser;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.security.QuickActions;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.util.Objects;

/**
 * Because onReceive assigns admin before calling super.onReceive, every callback below runs with
 * admin already set for the current broadcast.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    private static final String TAG = DeviceAdminReceiver.class.getSimpleName();

    /**
     * Intent extra key that the profile-owner provisioning path sets to true on the app's launch
     * intent.
     */
    public static final String LAUNCH_ACTIVATION = "launch_activation";

    /**
     * Recreated at the start of each onReceive and bound to this receiver class, so it only lives
     * as long as this receiver instance handles one broadcast.
     */
    private DeviceAdminController admin;

    /**
     * Uses the application context, so the returned name is the same whichever Context the caller
     * passes in.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    /**
     * The returned string resource is the message the system shows when the user asks to
     * deactivate this admin.
     */
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        CharSequence str = context.getResources().getString(R.string.admin_disable_msg);
        return str;
    }


    /**
     * Suspends the app's service before the base class handles the rest of the deactivation.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        ActivationUtils.suspendService(context);
        super.onDisabled(context, intent);

    }

    /**
     * Notifies the compliance manager first, then waits 200 ms on the receiver thread before
     * checking the new password against policy with the flag set to true; an exception from the
     * sleep or the check is logged and dropped.
     */
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        Logger2.debug(TAG, "Password has changed", context);
        PolicyComplianceManager.onPasswordChanged(context);

        try {
            Thread.sleep(200);
            QuickActions.checkPasswordSufficiency(context, admin, true);
        } catch (Exception e) {
            Logger2.logException(e);
        }

    }

    /**
     * Returns at once below Android M. Otherwise it names the profile, then takes one of three
     * paths: profile owner stores the activation extras and launches activation, device owner
     * applies zero-touch extras and Wi-Fi, and anything else disables the app.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName admin = getComponentName(context);
        String msisdn = "";
        String activationCode = "";
        String connectionUrl = "";
        String activationMode = "";
        // Both bundles come from the same admin-extras key. The activation mode is read from the
        // first one before ownership is checked, but only the profile-owner path ever stores it.
        PersistableBundle extras1 = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // Name the managed profile.
        if (devicePolicyManager != null) {
            devicePolicyManager.setProfileName(admin, context.getString(R.string.app_name));
        }

        Logger2.trace("Dana: ", "PROVISIONING COMPLETE", context);

        if (extras1 != null) {
            activationMode = extras1.getString("activation_mode");
        }

        if (ProvisioningStateUtil.isProfileOwner(context)) {

            Logger2.trace("Android 10", "Showing notif", context);
            NotifyUser.showNotifProfileReady(context);

            Logger2.debug(TAG, "Profile Provisioning Complete: Profile Owner", context);

            // Enables the managed profile so it becomes usable; this only runs after the
            // profile-owner check succeeds.
            devicePolicyManager.setProfileEnabled(admin);

            Logger2.trace("Android 10", "We set the data", context);


            if (extras != null) {
                msisdn = extras.getString("msisdn");
                activationCode = extras.getString("activation_code");
                connectionUrl = extras.getString("connection_url");

                ActivationPreferences p = new ActivationPreferences(context);

                // Each value is written only when it is non-null and non-empty, so a missing or
                // blank extra leaves any value stored earlier untouched.
                if (msisdn != null && !msisdn.equals("")) {
                    p.setMsisdn(msisdn);
                }
                if (activationCode != null && !activationCode.equals("")) {
                    p.setActivationCode(activationCode);
                }
                if (activationMode != null && !activationMode.equals("")) {
                    p.setAppActivationMode(activationMode);
                }
                if (connectionUrl != null && !connectionUrl.equals("")) {
                    p.setWPActivationUrl(connectionUrl);
                }


            }


            // The launch intent carries LAUNCH_ACTIVATION=true. FLAG_ACTIVITY_NEW_TASK is required
            // because the activity is started from a receiver context and not from an activity.
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(context.getPackageName());
            i.putExtra(LAUNCH_ACTIVATION, true);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

            Logger2.trace("Android 10", "receiver complete", context);

        } else if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {

            // Zero-touch provisioning extras.

            Logger2.debug(TAG, "Profile Provisioning Complete: Device Owner", context);
            String identifier = "";
            String wifiSSID = "";
            String wifiKey = "";
            String ztpActivationCode = "";
            String ztpActivationMode = "";

            if (extras != null) {

                // Each key is checked with get() before getString(). A missing key keeps its
                // default of an empty string, so the later isEmpty and equals checks never see
                // null from an absent extra.
                if (extras.get("ztp_extra_identifier") == null) {
                    Logger2.trace(TAG + "-ztp", "No identifier extra found", context);
                } else {
                    identifier = extras.getString("ztp_extra_identifier");
                    Logger2.trace(TAG + "-ztp", "Identifier extra: " + identifier, context);
                }

                if (extras.get("ztp_extra_activation_code") == null) {
                    Logger2.trace(TAG + "-ztp", "No activation code extra found", context);
                } else {
                    ztpActivationCode = extras.getString("ztp_extra_activation_code");
                    Logger2.trace(TAG + "-ztp", "ActivationCode extra found", context);
                }

                if (extras.get("ztp_extra_activation_mode") == null) {
                    Logger2.trace(TAG + "-ztp", "No activation mode extra found", context);
                } else {
                    ztpActivationMode = extras.getString("ztp_extra_activation_mode");
                    Logger2.trace(TAG + "-ztp", "Activation Mode extra: " + ztpActivationMode, context);
                }

                if (extras.get("ztp_extra_wifi_ssid") == null) {
                    Logger2.trace(TAG + "-ztp", "No WIFI SSID found", context);
                } else {
                    wifiSSID = extras.getString("ztp_extra_wifi_ssid");
                    Logger2.trace(TAG + "-ztp", "WIFI SSID extra: " + wifiSSID, context);
                }

                if (extras.get("ztp_extra_wifi_key") == null) {
                    Logger2.trace(TAG + "-ztp", "No wifi key found", context);
                } else {
                    wifiKey = extras.getString("ztp_extra_wifi_key");
                    Logger2.trace(TAG + "-ztp", "WIFI Key extra found", context);
                }

            } else {
                Logger2.trace(TAG + "-ztp", "No extras found", context);
                //We do nothing
            } // extras == null


            // Store the identifier and activation code if an identifier was given

            if (!identifier.isEmpty()) {

                new ActivationPreferences(context).setMsisdn(identifier);
                new ActivationPreferences(context).setActivationCode(ztpActivationCode);

                Logger2.trace(TAG + "-ztp", "Set the DB values", context);
            }


            //========== Set Wifi ============
            if (wifiSSID != null && !wifiSSID.equals("")) {

                Logger2.trace(TAG + "-ztp", "Installing the wifi config", context);

                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = MobitUtils.quote(wifiSSID);
                if (wifiKey == null || wifiKey.isEmpty()) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    wifiConfig.preSharedKey = MobitUtils.quote(wifiKey);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                }

                // From Android S the network is added through addNetworkPrivileged, and any
                // exception there is only logged. On older versions addNetwork returns the network
                // id, which is then enabled with no exception handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        WifiManager.AddNetworkResult result = wifiManager.addNetworkPrivileged(wifiConfig);
                        Logger2.trace(TAG + "-ztp", "Wifi install result: " + result.statusCode, context);
                        wifiManager.enableNetwork(result.networkId, true);
                    } catch (Exception e) {
                        Logger2.trace(TAG, "Exception caught: " + e.getCause() + " and: " + e.getMessage(), context);
                    }
                } else {
                    int netId = wifiManager.addNetwork(wifiConfig);
                    Logger2.trace(TAG + "-ztp", "Wifi install result: " + netId, context);
                    wifiManager.enableNetwork(netId, true);
                }

                Logger2.trace(TAG + "-ztp", "Completed Installing the wifi config", context);

            }

            //========= Set work mode  ==========
            if (ztpActivationMode.equals("WORK")) {
                //If activation mode is work.
                new ActivationPreferences(context).setAppActivationMode(ztpActivationMode);

                //Remove the device owner
                try {
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ActivationUtils.removeDeviceAdmin(context); //Remove device admin
                    // Uses the component of the controller built in onReceive, not the local
                    // ComponentName shadowing it in this method.
                    dpm.removeActiveAdmin(this.admin.getComponentName()); //Remove active admin
                    dpm.clearDeviceOwnerApp(context.getPackageName());

                    if (!dpm.isDeviceOwnerApp(context.getPackageName())) {
                        Logger2.print("Removed Device Owner");
                    }

                } catch (Exception ex) {
                    Logger2.trace("Dana", "Back pressed to remove owner failed.", context);
                }

            }

            //=========== Launch the app
            PackageManager manager = context.getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(context.getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        } else {
            // Neither owner: records that this is not the work-profile owner and disables the
            // whole application package while leaving its process running.
            Logger2.debug(TAG, "Profile Provisioning Complete: Not the owner app.", context);
            new ActivationPreferences(context).setAfwProfileOwner(false);

            Logger2.trace(TAG, "Disabling Personal Side DPC", context);
            PackageManager pm = context.getPackageManager();
            pm.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        }
    }

    /**
     * The controller is built before the action checks so that restorePasswordPolicy, the password
     * check and the dispatched callbacks can all use it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("Dana: ", "Received");

        admin = new DeviceAdminController(context, DeviceAdminReceiver.class);
        admin.setAdminReceiver(DeviceAdminReceiver.class);

        Logger2.log(TAG, "Action: " + intent.getAction());

        // For this action the receiver handles everything itself and never calls super.
        if (DevicePolicyManager.ACTION_MANAGED_PROFILE_PROVISIONED.equals(intent.getAction())) {

            Logger2.debug(TAG, "ACTION_MANAGED_PROFILE_PROVISIONED", context);

            // Profile owner: only logs, whether or not it is also device owner.
            if (ProvisioningStateUtil.isProfileOwner(context)) {

                String choicesDbg = ProvisioningStateUtil.isDPCDeviceOwner(context) ?
                        "We are Device owner AND profile owner, we should die." : "We are profile owner, we should not die.";
                Logger2.print(choicesDbg);

                Logger2.debug(TAG, "Profile Owner App", context);
                Logger2.trace("Dana: ", "Profile Owner App", context);

            } else {

                if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                    // Device owner: marks activation as complete, then posts a launch 5000 ms
                    // later. The no-argument Handler uses the looper of the thread running
                    // onReceive.
                    new ActivationPreferences(context).setAppActivationStatus(true);

                    Logger2.print("We are device owner, we do not get disabled");
                    // Launch our app after a delay.

                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // The launch intent is copied and gets the FMWPActivation extra, while
                            // the package's launch intent itself is left unchanged.
                            Intent intent = new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                            intent.putExtra("FMWPActivation", true);
                            context.startActivity(intent);
                        }
                    };
                    handler.postDelayed(r, 5000L);

                } else {

                    // Neither owner: marks the work profile as not owned and disables only the
                    // launcher activity component, not the whole package as the
                    // provisioning-complete path does.
                    new ActivationPreferences(context).setAfwProfileOwner(false);

                    Logger2.trace(TAG, "Disabling Personal Side DPC", context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // requireNonNull throws if the package has no launch intent or the intent
                        // has no component, and that exception is not caught here.
                        context.getPackageManager().
                                setComponentEnabledSetting(Objects.requireNonNull(Objects.requireNonNull(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).getComponent()),
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                }
            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Logger2.debug(TAG, "Boot completed detected in DeviceAdminReceiver", context);
            // On boot, stored password rules are pushed back to DevicePolicyManager through
            // restorePasswordPolicy.
            restorePasswordPolicy(context);
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // On user present, password sufficiency is checked with the flag false, unlike the
            // true passed after a password change.
            QuickActions.checkPasswordSufficiency(context, admin, false);
        } else {
            // All other actions go to the base class, which dispatches to onDisabled,
            // onPasswordChanged, onProfileProvisioningComplete and the other callbacks.
            super.onReceive(context, intent);
        }
    }


    /**
     * Reads the admin field, so it must run after onReceive has set it; here it is called from the
     * boot branch.
     */
    public void restorePasswordPolicy(Context context) {
        // Policy is restored only when isAdminActive() returns true and activation has been recorded
        // as complete.
        if (admin.isAdminActive() && new ActivationPreferences(context).getAppActivationStatus()) {
            Logger2.debug(TAG, "Restoring Password Policy from Preferences", context);
            PasswordPolicyPreferences prefs = new PasswordPolicyPreferences(context);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            Logger2.debug(TAG, "before: Min Length in prefs: " + prefs.getPasswordMinimumLength(), context);
            Logger2.debug(TAG, "before: Min Length on device: " + devicePolicyManager.getPasswordMinimumLength(admin.getComponentName()), context);

            // Quality is set first and then read back from the device, so the minimum-length
            // decision below uses the quality actually in force.
            devicePolicyManager.setPasswordQuality(admin.getComponentName(), prefs.getPasswordQuality());
            int passwordQuality = devicePolicyManager.getPasswordQuality(admin.getComponentName());
            // Minimum length is applied only when that quality is NUMERIC or stronger; for
            // example, with a quality below NUMERIC the stored length is skipped entirely.
            if (passwordQuality >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
                devicePolicyManager.setPasswordMinimumLength(admin.getComponentName(), prefs.getPasswordMinimumLength());
            // The wipe threshold and lock timeout are applied unconditionally from preferences,
            // whatever the quality.
            devicePolicyManager.setMaximumFailedPasswordsForWipe(admin.getComponentName(), prefs.getMaximumFailedPasswordsForWipe());
            devicePolicyManager.setMaximumTimeToLock(admin.getComponentName(), prefs.getMaximumTimeToLock());

            Logger2.debug(TAG, "after: Min Length in prefs: " + prefs.getPasswordMinimumLength(), context);
            Logger2.debug(TAG, "after: Min Length on device: " + devicePolicyManager.getPasswordMinimumLength(admin.getComponentName()), context);
        }

    }


}

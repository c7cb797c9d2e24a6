/*
 * Finishes device-owner setup after provisioning hands control back to the app. onCreate names the
 * profile, reads zero-touch values from the admin extras bundle, stores the identifier and
 * activation code, and installs a Wi-Fi network if one was supplied. In WORK mode it also gives up
 * device admin and owner rights. It then grants permissions and sets Google Play services
 * restrictions only while the app is still managed, sends the factory reset protection change
 * broadcast, schedules the DPC launch and returns RESULT_OK. A separate pair of methods keeps
 * calling the DPC support library's environment check every 5000 ms until it succeeds, then
 * relaunches the app.
 */
package com.welrerel.mobileit.work;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyController;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.protocol.util.MobitUtils;

public class PolicyComplianceActivity extends AppCompatActivity {
    private static  final String TAG = PolicyComplianceActivity.class.getSimpleName();
    Context context;
    private DeviceAdminController admin;

    /**
     * On failure, posts another attempt through doAndroid12DOProvisioning, so the check repeats
     * with no attempt limit; on success, marks the environment supported and starts the app's
     * launch intent in a new task.
     */
    private void callEnsureWorkingEnvironment(Context context) {
        AndroidForWorkAccountSupport accountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
        WorkingEnvironmentCallback provisioningComplete = new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(WorkingEnvironmentCallback.Error provisioningError) {
                Logger2.log(TAG, "Failure: " + provisioningError.name() + ", " + provisioningError.toString(), context);
                doAndroid12DOProvisioning(context);
            }

            @Override
            public void onSuccess() {
                Logger2.log(TAG, "success", context);
                Logger2.debug(TAG, "afw: AFW accounts supported!", context);
                ActivationPreferences activationPreferences = new ActivationPreferences(context);
                activationPreferences.setAfwEnvSupported(true);

                Intent mStartActivity = context.getPackageManager().
                        getLaunchIntentForPackage(context.getPackageName());
                if(mStartActivity != null) {
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(mStartActivity);
            }
        };
        accountSupport.ensureWorkingEnvironment(provisioningComplete);
        Logger2.log(TAG, "afw: ensure working environment called!!", context);
    }

    /**
     * Posting to the main looper runs the next check on the UI thread after 5000 ms, regardless of
     * the thread the failing callback used.
     */
    private void doAndroid12DOProvisioning(Context _context) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callEnsureWorkingEnvironment(_context), 5000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_compliance);
        context = this;
        Logger2.log(TAG,"onCreate", this);

        Logger2.log(TAG,"We will proceed as we are android 12 or more", context);
        Intent intent = getIntent();
        // The field admin is a DeviceAdminController; the local ComponentName declared next
        // shadows it, which is why the removal step later uses this.admin.
        admin = new DeviceAdminController(PolicyComplianceActivity.this, DeviceAdminReceiver.class);
        DevicePolicyManager devicePolicyManager = null;
        ComponentName admin = null;
        devicePolicyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = DeviceAdminReceiver.getComponentName(context);
        // admn and pex read the same extra, so they are both null or both set; when set, the ZTP
        // branch below replaces the activation_mode value with ztp_extra_activation_mode or an
        // empty string.
        PersistableBundle admn =
                intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        PersistableBundle pex =
                intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // The profile name is set only when the system service is available, using the component
        // from DeviceAdminReceiver.getComponentName.
        if (devicePolicyManager != null) {
            devicePolicyManager.setProfileName(admin, context.getString(R.string.app_name));
        }
        Logger2.log("Nora: ", "PROVISIONING COMPLETE for android 12", context);
        String activationMode = "";
        if (admn != null) {
            activationMode = admn.getString("activation_mode");
        }

        Logger2.debug(TAG,"Profile Provisioning Complete: Device Owner 12", context);

        //Provisioning extras passed in the admin extras bundle
        String identifier;
        String activationCode;
        String wifiSSID;
        String wifiKey;
        if(pex != null) {
            // Each missing key becomes an empty string, so the later checks only need to test for
            // empty values.
            if(pex.get("ztp_extra_identifier") == null) {
                identifier = "";
                Logger2.log(TAG + "-ztp","No identifier extra found", context);
            } else {
                identifier = pex.getString("ztp_extra_identifier");
                Logger2.log(TAG + "-ztp","Identifier extra: " + identifier, context);
            }
            if(pex.get("ztp_extra_activation_code") == null) {
                activationCode = "";
                Logger2.log(TAG + "-ztp","No activation code extra found", context);
            } else {
                activationCode = pex.getString("ztp_extra_activation_code");
                Logger2.log(TAG + "-ztp","ActivationCode extra found", context);
            }
            if(pex.get("ztp_extra_activation_mode") == null) {
                activationMode = "";
                Logger2.log(TAG + "-ztp","No activation mode extra found", context);
            } else {
                activationMode = pex.getString("ztp_extra_activation_mode");
                Logger2.log(TAG + "-ztp","Activation Mode extra: " + activationMode, context);
            }
            if(pex.get("ztp_extra_wifi_ssid") == null) {
                wifiSSID = "";
                Logger2.log(TAG + "-ztp", "No WIFI SSID found", context);
            } else {
                wifiSSID = pex.getString("ztp_extra_wifi_ssid");
                Logger2.log(TAG + "-ztp", "WIFI SSID extra: " + wifiSSID, context);
            }
            if(pex.get("ztp_extra_wifi_key") == null) {
                wifiKey = "";
                Logger2.log(TAG + "-ztp", "No wifi key found", context);
            } else {
                wifiKey = pex.getString("ztp_extra_wifi_key");
                Logger2.log(TAG + "-ztp", "WIFI Key extra found", context);
            }
        } else {
            identifier = "";
            activationCode = "";
            activationMode  = "";
            wifiSSID = "";
            wifiKey = "";
            Logger2.log(TAG + "-ztp","No extras found", context);
        }
        // The identifier and activation code are stored together only when an identifier was
        // supplied; an activation code without an identifier is ignored.
        if(identifier != null && !identifier.isEmpty()) {
            new ActivationPreferences(context).setMsisdn(identifier);
            new ActivationPreferences(context).setActivationCode(activationCode);
            Logger2.log(TAG + "-ztp", "Set the DB values", context);
        }
        //Install the wifi config so that it works
        if(wifiSSID != null && !wifiSSID.equals("")) {
            Logger2.log(TAG + "-ztp", "Installing the wifi config", context);
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = MobitUtils.quote(wifiSSID);
            // A non-empty key configures WPA-PSK; without a key, the network is set up as open.
            if (wifiKey != null && !wifiKey.isEmpty()) {
                wifiConfig.preSharedKey = MobitUtils.quote(wifiKey);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            int netId = 0;

            Logger2.log(TAG + "-ztp", "Are we owner to install a wifi?: " + ProvisioningStateUtil.isDPCDeviceOwner(context), context);
            // API level 31 and above uses addNetworkPrivileged and takes the network id from its
            // result; older releases use addNetwork, whose return value is the id.
            if (Build.VERSION.SDK_INT >= 31) {
                Logger2.log(TAG + "-ztp", "Wifi install on Android 12+", context);
                WifiManager.AddNetworkResult result = wifiManager.addNetworkPrivileged(wifiConfig);
                Logger2.log(TAG + "-ztp", "Wifi install result: " + result.statusCode , context);
                netId = result.networkId;
            } else {
                Logger2.log(TAG + "-ztp", "Wifi install on Android 11-", context);
                netId = wifiManager.addNetwork(wifiConfig);
                Logger2.log(TAG + "-ztp", "Wifi install result: " + netId, context);
            }
            // The id from either branch is enabled, and a connection to it is attempted.
            wifiManager.enableNetwork(netId, true);
            Logger2.log(TAG + "-ztp", "Completed Installing the wifi config", context);
        }
        //In WORK mode, give up the device admin and device owner rights
        if(activationMode != null && activationMode.equals("WORK")) {
            new ActivationPreferences(context).setAppActivationMode(activationMode);
            try {
                devicePolicyManager = (DevicePolicyManager)
                        context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ActivationUtils.removeDeviceAdmin(context);
                devicePolicyManager.removeActiveAdmin(this.admin.getComponentName());
                devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
                if (!devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
                    Logger2.logAfw("Removed Device Owner");
                }
            } catch (Exception e) {
                Logger2.log("Nora", "Back pressed to remove owner failed.", context);
            }

        }
        Logger2.log("Nora", "Launching DPC soon", context);
        // After WORK mode gave up ownership, the owner-only grants and restrictions are skipped.
        boolean owner = ProvisioningStateUtil.isManagedByTestDPC(context);
        // owner is read once, after any WORK-mode removal, and reused for both owner-only steps
        // below.
        if (owner) {
            ProvisioningStateUtil.enablePermissions(context);
        }

        // Managed configurations proxying is enabled whether or not the app still owns the device.
        ComponentName testAdmin = new ComponentName(context, DeviceAdminReceiver.class);
        ManagedConfigurationsProxyController managedConfigurationsProxyController
                = new ManagedConfigurationsProxyController(context, testAdmin);
        managedConfigurationsProxyController.enable();

        // The gms bundle asks Google Play services to disable the factory reset protection admin;
        // it is applied as application restrictions only while owner is true, but the change
        // broadcast is sent in every case.
        Bundle gms = new Bundle();

        Logger2.log(TAG, "Disabling Factory Reset Protection!", context);
        gms.putBoolean("disableFactoryResetProtectionAdmin", true);
        devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (owner) {
            devicePolicyManager.setApplicationRestrictions(
                    testAdmin, "com.google.android.gms", gms);
        }
        Logger2.log(TAG, "Sending broadcast: com.google.android.gms.auth.FRP_CONFIG_CHANGED", context);
        context.sendBroadcast(new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED"));
        // Schedules the DPC launch with 20000 as the delay, then returns RESULT_OK with an empty
        // intent to the caller.
        ProvisioningStateUtil.LaunchDPCAfterDelay(context, 20000);
        setResult(RESULT_OK, new Intent());
        // Do this at the end.
        finish();
    }
}

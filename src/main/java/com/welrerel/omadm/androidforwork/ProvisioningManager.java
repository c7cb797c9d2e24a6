/*
 * Starts Android's managed provisioning flows from the owning Activity, either as device owner or
 * for a managed work profile, naming DeviceAdminReceiver as the admin component. Results return to
 * that Activity's onActivityResult under REQUEST_PROVISION_DEVICE_OWNER or
 * REQUEST_PROVISION_MANAGED_PROFILE. The profile flow copies activation data from
 * ActivationPreferences into the admin extras bundle, which the platform hands to the new
 * profile's admin. When this app is already device owner in FMWP mode, that flow also adds an
 * affiliation id.
 */
package com.welrerel.omadm.androidforwork;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

import java.util.Set;
import java.util.UUID;

/**
 * Provisioning Manager is the class that should be called to provision this device or profile
 * either in ProfileOwner mode or DeviceOwnerMode
 */
public class ProvisioningManager {

    /**
     * Keys of the admin extras bundle built in provisionMPForResult; whoever reads that bundle
     * must use the same strings.
     */
    public static final String DATA_MSISDN = "msisdn";
    public static final String DATA_CONNECTION_URL = "connection_url";
    public static final String DATA_ACTIVATION_MODE = "activation_mode";
    public static final String DATA_ACTIVATION_CODE = "activation_code";

    /**
     * Request codes given to startActivityForResult so the two provisioning results can be told
     * apart.
     */
    public static final int REQUEST_PROVISION_MANAGED_PROFILE = 2;
    public static final int REQUEST_PROVISION_DEVICE_OWNER = 1;

    private Activity context;

    public ProvisioningManager( Activity activity){
        context = activity;
    }

    /**
     * Starts provisioning this app as device owner; the result arrives with
     * REQUEST_PROVISION_DEVICE_OWNER.
     */
    public void provisionDOForResult(){

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
               DeviceAdminReceiver.getComponentName(context));
        // Keeps all system apps enabled on the managed device, and the next extra skips the
        // encryption step.
        intent.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED, true);
        intent.putExtra( DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true );
        context.startActivityForResult(intent, REQUEST_PROVISION_DEVICE_OWNER);


    }

    /**
     * Starts provisioning a managed profile with this app as profile owner; the result
     * arrives with REQUEST_PROVISION_MANAGED_PROFILE.
     */
    public void provisionMPForResult(){


        // Below API 23 the method returns without starting anything, so no
        // REQUEST_PROVISION_MANAGED_PROFILE result ever arrives.
        if( android.os.Build.VERSION.SDK_INT < 23)
            return;
        DevicePolicyManager devicePolicyManager =
                ( DevicePolicyManager) context
                        .getSystemService( Context.DEVICE_POLICY_SERVICE);
        ComponentName cn = DeviceAdminReceiver.getComponentName(context);
        ActivationPreferences preferences = new ActivationPreferences(context);
        PersistableBundle adminExtras = new PersistableBundle();

        adminExtras.putString(DATA_ACTIVATION_CODE, preferences.getActivationCode());
        adminExtras.putString(DATA_ACTIVATION_MODE, preferences.getAppActivationMode());
        adminExtras.putString(DATA_MSISDN, preferences.getMsisdn());
        adminExtras.putString(DATA_CONNECTION_URL, preferences.getWPActivationUrl());

        String affID;
        Intent intent = new Intent(
                DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
        DeviceAdminReceiver.getComponentName(context));
        // Unlike the device-owner flow, encryption is not skipped for the profile.
        intent.putExtra( DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false);



        // All three conditions must hold: this app is device owner, the activation mode is exactly
        // "FMWP", and the SDK level is 27 or higher.
        if( ProvisioningStateUtil.isDPCDeviceOwner(context) &&  preferences.getAppActivationMode().equals("FMWP") && android.os.Build.VERSION.SDK_INT > 26){
            affID = UUID.randomUUID().toString();
            // The new id is added to the ids already set, not swapped for them, and the same id
            // goes into the extras under AFFILIATION_ID for the profile's admin.
            Set<String> ids = devicePolicyManager.getAffiliationIds(cn);
            ids.add(affID);
            devicePolicyManager.setAffiliationIds(cn, ids );
            adminExtras.putString("AFFILIATION_ID", affID);
            Logger2.f("Affiliation", "Id is: " +affID, context);
            // Skipping user consent is requested only in this affiliated case.
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, true);
        }

        // The bundle is attached after the optional affiliation step, so it carries the
        // AFFILIATION_ID entry whenever one was created.
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        context.startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);


    }



}

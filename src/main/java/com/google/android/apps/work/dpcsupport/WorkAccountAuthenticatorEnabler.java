package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeoutException;

/**
 * Enables the authenticator of managed Google accounts (type com.google.work) in Play Services,
 * after letting an owner manage that account type again.
 */
class WorkAccountAuthenticatorEnabler {

    static final String WORK_ACCOUNT_TYPE = "com.google.work";

    private final Context context;
    private final ComponentName adminComponent;
    private final DeviceOwnerChecker deviceOwnerChecker;
    private final WorkAccountApiHelper workAccountApiHelper;

    WorkAccountAuthenticatorEnabler(Context context, ComponentName adminComponent,
            DeviceOwnerChecker deviceOwnerChecker, WorkAccountApiHelper workAccountApiHelper) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.deviceOwnerChecker = deviceOwnerChecker;
        this.workAccountApiHelper = workAccountApiHelper;
    }

    /**
     * Null on success, else the reason.
     */
    @WorkerThread
    ProvisioningCallback.ProvisioningError enable() {
        if (deviceOwnerChecker.isDeviceOrProfileOwner()) {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setAccountManagementDisabled(adminComponent, WORK_ACCOUNT_TYPE, false);
        }
        try {
            workAccountApiHelper.setAuthenticatorEnabled(true);
            Log.i("dpcsupport", "Work account authenticator enabled.");
            return null;
        } catch (TimeoutException e) {
            Log.e("dpcsupport", "Timed out enabling the work account authenticator.", e);
            return ProvisioningCallback.ProvisioningError.ENABLE_WORK_ACCOUNT_AUTHENTICATOR_TIMEOUT;
        } catch (Exception e) {
            Log.e("dpcsupport", "Failed to reach the work account API.", e);
            return ProvisioningCallback.ProvisioningError.FAILED_TO_CONNECT_TO_WORK_ACCOUNT_API;
        }
    }
}

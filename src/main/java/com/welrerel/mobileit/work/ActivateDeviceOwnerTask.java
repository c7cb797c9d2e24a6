/*
 * Runs device owner activation off the main thread. It first enables the device administrator. If
 * the app is not yet device owner, it asks the system to make it one; if it already is, it sets
 * device owner policies and waits for the managed Google account environment. The worker thread
 * blocks on monitors with timeouts while callbacks on other threads store outcomes in
 * ActivationState and notify: ProvisioningReceiver wakes deviceOwnerLock and the
 * WorkingEnvironmentCallback wakes afwSupportLock. onPreExecute registers the receiver before
 * doInBackground starts, and onPostExecute unregisters it and maps the integer result to the next
 * screen.
 */
package com.welrerel.mobileit.work;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.android.quavarel.device.activities.PopUpActivity;
import com.android.quavarel.device.utils.DeviceChecks;
import com.android.quavarel.util.Attention;
import com.android.quavarel.util.Logger2;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyController;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activities.util.AttentionFactory;
import com.welrerel.omadm.activities.util.DialogBuilder;
import com.welrerel.omadm.androidforwork.ProvisioningManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;

public class ActivateDeviceOwnerTask extends AsyncTask<Void, String, Integer> {

    private static final String TAG = ActivateDeviceOwnerTask.class.getSimpleName();
    /**
     * Notified by the working environment callback once it has stored a value in
     * afw_account_supported.
     */
    private final Object afwSupportLock = new Object();
    /**
     * Never notified in this class, so waits on it act as fixed pauses.
     */
    private final Object waitLock = new Object();
    private final Object successlock = new Object();
    private ActivateDeviceOwnerActivity context;
    private ActivationState activationState;
    /**
     * Created just before device owner provisioning is requested and notified by
     * ProvisioningReceiver; while it is null the receiver skips the notify.
     */
    private Object deviceOwnerLock;
    private ProvisioningReceiver mReceiver;
    /**
     * Set to 1 when the environment check fails on API levels above 30; processAfwInit checks it
     * between waits and returns -100, so the activity restarts later instead of showing an error.
     */
    private int failureStatus = 0;

    public ActivateDeviceOwnerTask(ActivateDeviceOwnerActivity context) {
        Logger2.trace("Flow", "ActivateDeviceOwnerTask initializing", this.context);
        this.context = context;
        this.activationState = new ActivationState();
        this.activationPrefs = new ActivationPreferences(this.context);
        Logger2.trace("Flow", "ActivateDeviceOwnerTask done initializing", this.context);
    }

    private ActivationPreferences activationPrefs;

    /**
     * Starts the asynchronous Google account environment check and returns at once. The result
     * arrives in the callback, which stores a code in activationState, records support in
     * activationPrefs and notifies afwSupportLock so the worker thread stops waiting.
     */
    private void callEnsureWorkingEnvironment() {

        WorkingEnvironmentCallback callback = new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
                if (Build.VERSION.SDK_INT > 30) {
                    failureStatus = 1;
                }
                // On Sony devices below API 26 a FAILED_PRECONDITION failure is handled as a
                // success, and the rest of onFailure is skipped.
                if(error.equals(WorkingEnvironmentCallback.Error.FAILED_PRECONDITION))
                {
                    if(DeviceChecks.isSonyDevice())
                    {
                        if(Build.VERSION.SDK_INT <26)
                        {
                            onSuccess();
                            return;
                        }
                    }
                }
                    Logger2.trace(TAG, "Failure: " + error.name() + ", " + error.toString(), context);

                Logger2.trace(TAG, "afw: AFW accounts not supported!", context);
                // activationState is null after clearCache, so a callback arriving after the task
                // has finished skips the write.
                if (activationState != null) {

                    // The stored ActivationError code is what getTaskResult later returns, unless
                    // it is -1 or 1.
                    activationState.afw_account_supported = ActivationError.getCode(error);
                }
                if (afwSupportLock != null) {
                    synchronized (afwSupportLock) {
                        afwSupportLock.notify();
                    }
                }
                activationPrefs.setAfwEnvSupported(false);
            }

            @Override
            public void onSuccess() {
                Logger2.trace(TAG, "success", context);
                Logger2.info(TAG, "afw: AFW accounts supported!", context);
                // Records in the ActivationState preferences file that the environment check
                // completed.
                SharedPreferences sharedPref = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putBoolean("EnsureWorkEnvironmentComplete", true);
                ed.apply();
                if (activationState != null)
                    activationState.afw_account_supported = 1;
                if (afwSupportLock != null) {
                    synchronized (afwSupportLock) {
                        afwSupportLock.notify();
                    }
                }
                activationPrefs.setAfwEnvSupported(true);
            }
        };

        AndroidForWorkAccountSupport accountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
        accountSupport.ensureWorkingEnvironment(callback);
        Logger2.trace(TAG, "afw: ensure working environment called!!", context);
    }


    private void clearCache() {
        this.activationState = null;
        this.deviceOwnerLock = null;
    }

    /**
     * Maps afw_account_supported to a result code. -1 (never answered) gives 449, 1 gives 200, and
     * any other code stored by the callback is returned as it is.
     */
    private int getTaskResult() {
        // check all conditions and return appropriate result value

        if (activationState.afw_account_supported == -1) {
            return 449; // AFW Account support condition not met
        }

        if (activationState.afw_account_supported == 1) {
            return 200; // Result OK
        }
        return activationState.afw_account_supported;
    }

    /**
     * Returns 419 unless the app is already device owner. Otherwise it grants permissions, enables
     * the managed configurations proxy and sets the disableFactoryResetProtectionAdmin restriction
     * for Google Play services. Unless the environment is already recorded as supported, it then
     * runs the environment check with waits and one retry. Returns 200, a getTaskResult code, or
     * -100.
     */
    private int processAfwInit() {
        Logger2.trace("Flow", "Inside processAfwInit", context);
        if (!ProvisioningStateUtil.isDPCDeviceOwner(context)) return 419;

        ProvisioningStateUtil.enablePermissions(context);

        ComponentName adminReceiver = new ComponentName(context, DeviceAdminReceiver.class);

        (new ManagedConfigurationsProxyController(context, adminReceiver)).enable();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle restrictions = new Bundle();
            Logger2.trace(TAG, "Disabling Factory Reset Protection!", context);
            restrictions.putBoolean("disableFactoryResetProtectionAdmin", true);
            // Set the factory reset protection in Google Play Services when activated as device owner
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            manager.setApplicationRestrictions(adminReceiver, "com.google.android.gms", restrictions);
            Logger2.trace(TAG, "Sending broadcast: com.google.android.gms.auth.FRP_CONFIG_CHANGED", context);
            context.sendBroadcast(new Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED"));
        }

        // Skipped when an earlier run already stored the environment as supported, in which case
        // the method returns 200 without waiting.
        if (!activationPrefs.getAfwEnvSupported()) {
            publishProgress(context.getString(R.string.pg_afw_updates));
            Logger2.trace(TAG, "afw: Google for Work Account is missing!", context);

            callEnsureWorkingEnvironment();

            // Polls up to 100 times, waiting at most 3 s each while the result is still -1, so
            // about 300 s in total. Once the callback has set a value, the remaining passes go
            // through without waiting. A timeout and a notify look the same, which is why the
            // value is checked on every pass.
            for (int i = 0; i < 100; i++) {
                if (failureStatus == 1) {
                    return -100;
                }
                Logger2.trace(TAG, "we will lock", context);
                // Checking for -1 before waiting matters: the callback may already have notified
                // before this thread reaches wait, and a notify with nobody waiting is lost.
                if (activationState.afw_account_supported == -1) {
                    Logger2.trace(TAG, "it is -1", context);
                    synchronized (afwSupportLock) {
                        try {
                            Logger2.trace(TAG, "trying to wait now", context);
                            this.afwSupportLock.wait(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IllegalMonitorStateException e) {
                            Logger2.trace(TAG, "caught exception", context);
                        }
                    }
                }

            }
            Logger2.trace(TAG, "afw: ensure working environment ended!!", context);

            // Retry once more if the first attempt did not succeed
            if (activationState.afw_account_supported != 1) {
                if (failureStatus == 1) {
                    return -100;
                }
                // Pause 15 s before the second attempt if the first one never answered.
                if (activationState.afw_account_supported == -1) {
                    synchronized (waitLock) {
                        try {
                            this.waitLock.wait(15 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Reset to waiting so the -1 check below tells whether the second call has
                // answered yet.
                activationState.afw_account_supported = -1;
                callEnsureWorkingEnvironment();

                if (activationState.afw_account_supported == -1) {
                    if (failureStatus == 1) {
                        return -100;
                    }
                    synchronized (afwSupportLock) {
                        try {
                            // Waits up to 600 s for the second answer.
                            this.afwSupportLock.wait(600 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // On success, pause 45 s more before returning 200.
                if (getTaskResult() == 200) {
                    synchronized (waitLock) {
                        try {
                            Logger2.trace(TAG, "Waiting on 15 seconds", context);
                            this.waitLock.wait(45000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return getTaskResult();
                }
                if (failureStatus == 1) {
                    return -100;
                }
                // On failure or timeout, pause 15 s, then return 449 if there is still no answer,
                // or else the stored error code.
                synchronized (waitLock) {
                    try {
                        this.waitLock.wait(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return getTaskResult();
            }
        }
        return 200;
    }


    /**
     * Asks the system to make this app device owner. If it already is, the method unregisters the
     * receiver and returns 200; if provisioning is not allowed, it returns 419. When
     * afw_show_dialog is set, a confirmation dialog blocks this thread up to the configured
     * timeout while an attention alert runs, and Cancel (-2) or any response other than 1 gives
     * 499. Otherwise provisioning is requested and the thread waits up to 240 s for
     * ProvisioningReceiver; anything but a stored 1 gives 429.
     */
    private int processBecomeDeviceOwner()
    {
        if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {

            context.unregisterReceiver(this.mReceiver);

            return 200;
        }

        if(!ProvisioningStateUtil.isProvisioningAllowed(context, DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE))
            return 419;

        if (context.getResources().getBoolean(R.bool.afw_show_dialog)) {
            int dialogTimeout = context.getResources().getInteger(R.integer.afw_dialog_timeout);

            DialogBuilder dialog = new DialogBuilder(R.style.MyDialog);
            dialog.setTitle(R.string.afw_dialog_title);
            dialog.setMessage(R.string.afw_dialog_message);
            dialog.setPositiveButton(R.string.OK_BUTTON, new PopUpActivity.ClickListener() {
                @Override
                public void onClick(Context context, DialogInterface dialog, int whichButton) {
                }
            });
            dialog.setNegativeButton(R.string.CANCEL_BTN, null);
            Attention.Alert attention = AttentionFactory.createShowServerNotificationsAlert(context);
            attention.start(dialogTimeout);

            int response = dialog.showAndWait(context, true, dialogTimeout, true);
            attention.stop();
            Logger2.trace("Flow", "Received from user: " + response, context);
            Logger2.info(TAG, "Received Response: " + response, context);
            if (response == -2) {
                dialog.discard(context);
                return 499;
            } else if (response != 1) {
                return 499;
            }
        }

        Logger2.info(TAG, "afw: Provisioning device owner in progress!", context);

        ProvisioningManager provisioningManager = new ProvisioningManager(context);

        // The lock must exist before the request so the receiver can notify even if the broadcast
        // arrives quickly; the -1 check below skips the wait when it has already arrived.
        deviceOwnerLock = new Object();
        provisioningManager.provisionDOForResult();
        if (activationState.device_owner_provisioned == -1) {
            // Wait for a max of 4 minutes for the user to accept the prompt
            synchronized (deviceOwnerLock) {
                try {
                    this.deviceOwnerLock.wait(240 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (activationState.device_owner_provisioned != 1) return 429;

        // onPostExecute also tries to unregister the receiver and ignores any exception from that
        // second call.
        context.unregisterReceiver(this.mReceiver);
        return 200;
    }


    @Override
    protected Integer doInBackground(Void... voids) {

        Logger2.trace("Flow", "Doing in background, enable device manager", this.context);

        // Any status other than 200 from enabling the device administrator ends the task with that
        // status.
        int deviceAdminStatus = ActivationUtils.enableDeviceManager(this.context);
        Logger2.trace("Flow", "Enabled device manager step", this.context);
        if (deviceAdminStatus != 200) {
            Logger2.trace("Flow", "ActivateDeviceOwnerTask device manager result is: " + deviceAdminStatus, this.context);
            return deviceAdminStatus;
        }

        publishProgress(context.getResources().getString(R.string.pg_afw_provisioning));


        // On a device that is not yet owner, this run takes only the become-owner path; the setup
        // in processAfwInit runs when the task starts with ownership already in place.
        if (!ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            return processBecomeDeviceOwner();
        }
        return processAfwInit();
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute when the activity cancels the task; the receiver may
        // already be unregistered, hence the catch.
        try {
            context.unregisterReceiver(this.mReceiver);
        } catch(Exception exp)
        {
            exp.printStackTrace();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        try {
            context.unregisterReceiver(this.mReceiver);
        } catch(Exception exp)
        {
            exp.printStackTrace();
        }

        // Drops the state and the lock, so environment callbacks arriving later find null and skip
        // their writes.
        this.clearCache();
        Localization.updateLocale(context.getBaseContext());
        Logger2.trace(TAG, "Activation Result: " + result, context);
        switch (result) {
            case 200:
                // From API 30 the activation screen starts in a new task that clears the current
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent startIntent = new Intent(context, ActivationActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(startIntent);
                }
                else {
                    Navigation.showActivity(context, ActivationActivity.class);
                }
                this.context.finish();
                break;
            // -100 comes from processAfwInit after an environment failure on API levels above 30.
            case -100:
                this.context.RestartLater();
                break;
            default:
                // Codes such as 419, 429, 449, 499 or a callback error code are turned into a
                // message by ActivationError.
                String errorMessage = ActivationError.getMessage(context, result);
                Navigation.showErrorActivity(context, errorMessage, 2);
                this.context.finish();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger2.trace("Flow", "Pre execute, we prepare an intentFilter", this.context);
        IntentFilter intentFilter = new IntentFilter(EventsBroadcaster.EVENT_ADMIN_PROVISIONING_COMPLETED);
        this.mReceiver = new ProvisioningReceiver();
        // From API 33 a runtime receiver must state whether it is exported; not exported keeps
        // broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.mReceiver, intentFilter);
        }
        Logger2.trace("Flow", "ActivateDeviceOwnerTask registered receiver, finished preExecute", this.context);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first published string is shown.
        if (values != null)
            this.context.setLoadingMessage(values[0]);
    }

    /**
     * Shared between the worker thread and the callbacks that fill it in.
     */
    private static class ActivationState {
        int  device_owner_provisioned = -1;
        int afw_account_supported = -1;
        // 1 is success
        // -1 is waiting
        // anything else is error
    }



    /**
     * Registered in onPreExecute. On the provisioning completed event it stores 1 or 0 from the
     * boolean result extra and wakes the thread waiting in processBecomeDeviceOwner.
     */
    class ProvisioningReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean result = intent.getExtras().getBoolean(EventsBroadcaster.EXTRA_RESULT);
            Logger2.info(TAG, "Broadcast Received: " + action + ", result: " + result, context);
            switch (action) {
                case EventsBroadcaster.EVENT_ADMIN_PROVISIONING_COMPLETED:
                    activationState.device_owner_provisioned = result ? 1 : 0;
                    if (deviceOwnerLock != null) {
                        synchronized (deviceOwnerLock) {
                            deviceOwnerLock.notify();
                        }
                    }

                default:
            }
        }

    }

}

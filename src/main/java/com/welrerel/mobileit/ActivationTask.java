/*
 * Runs an Android device-management activation on a background thread and hands an integer status
 * code (200 for success) back to LoadingActivity. doInBackground first asks the server which mode
 * to use (work profile, device owner or standard), then runs that mode's chain of steps, stopping
 * at the first step that returns anything other than 200. Several steps block the worker thread on
 * a per-step lock object until ActivationStatusUpdateReceiver, a Knox license receiver or an
 * account callback stores a value in the shared ActivationState and notifies, or until a timeout
 * passes. onPreExecute must register the status receiver before any step waits on broadcasts.
 * onPostExecute unregisters receivers, drops the shared state and locks, and navigates by the
 * final code.
 */
package com.welrerel.mobileit;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.device.utils.DeviceChecks;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ServiceUtils;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyController;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.welrerel.mdm.SamsungLicenseReceiver;
import com.welrerel.mdm.SamsungLicenseUtils;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.RegistrationIntentService;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.activation.NetworkOperations;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;
import com.welrerel.omadm.security.SecurityCheck;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.smsparsers.BootstrapHttps;

import java.util.ArrayList;
import java.util.Objects;

/**
 * AsyncTask whose Integer result is 200 or the first failing step's code. That code is turned into
 * a screen, dialog or error message in onPostExecute.
 */
@SuppressWarnings("all")
public class ActivationTask extends AsyncTask<Void, String, Integer> {
    /**
     * Success code shared by the server protocol and every step here; any other value is treated
     * as an error code and passed up unchanged.
     */
    private final int OK = 200;
    private final static String TAG = ActivationTask.class.getSimpleName();
    /**
     * The hosting activity, used as the Context for receivers, services and resources, as the
     * target of progress messages, and as the place where onPostExecute clears its activationTask
     * reference.
     */
    private LoadingActivity context;
    private ActivationPreferences activationPrefs;
    /**
     * Read once in the constructor from ActivationPreferences and sent with the activation code
     * when the bootstrap is fetched over HTTPS.
     */
    private String msisdn;
    private String code;
    /**
     * Written by the worker thread and by receiver and account callbacks, and read by the worker
     * after each wait; clearCache sets it to null once the task has finished.
     */
    private ActivationState activationState;
    private NetworkOperations networkOperations;
    private SecurityCheck securityCheck;
    /**
     * Set only by checkActivationModeWithServer. If the server answer is not one of the three
     * known codes it stays unset, but doInBackground returns before the mode switch in that case.
     */
    private ActivationMode currentActMode;

    // receiver that handles all the broadcast related to activationTask
    private ActivationStatusUpdateReceiver mReceiver;
    /**
     * Created only when a Samsung license has to be activated; its success field holds -1000 until
     * Knox reports a status.
     */
    private SamsungLicenseReceiver licenseReceiver;
    /**
     * Copy of the mode-check result; resetVariables sets it to 0 at the start of each run.
     */
    private int serverModeResult;
    /**
     * Set when the server reports code 210 and a profile is already installed, so doInBackground
     * reports success without running any mode.
     */
    private boolean shouldStopDoInBackground;
    /**
     * Used only by waitIfNotEmptyOverTime as a one-second timed wait between checks of the license
     * receiver.
     */
    private final Object Lock = new Object();
    /**
     * Each of these locks is created by the step that waits on it, just before it waits. Notifiers
     * check for null first, so an event that arrives before its step starts only updates
     * ActivationState, and the step then sees the value and skips the wait.
     */
    private Object permissionsLock = null;
    private Object bootstrapLock = null;
    private Object fcmLock = null;
    private Object startSessionLock = null;
    private Object completeActivationLock = null;
    private Object afwSupportLock = null;
    private Object afwAccountAddLock = null;

    /**
     * Only reads preferences and builds helpers; receivers are registered later in onPreExecute,
     * on the UI thread.
     */
    public ActivationTask(LoadingActivity mContext) {
        this.context = mContext;
        this.activationPrefs = new ActivationPreferences(context.getBaseContext());
        // Bootstrap listening starts switched off; getBootstrap turns it on only around its own
        // request.
        activationPrefs.setBootstrapListeningMode(false);
        this.msisdn = activationPrefs.getMsisdn();
        this.code = activationPrefs.getActivationCode();
        this.activationState = new ActivationState();
        this.networkOperations = new NetworkOperations(context);
        this.securityCheck = SecurityCheck.getInstance(context);

    }


    /*
     * This method checks the mode decided by server and returns results.
     * */
    private int checkActivationModeWithServer() {
        Logger2.logMessage("Checking activation mode with the server");
        int result;
        // An app that is already profile owner is put in PROFILE mode without asking the server.
        if(ProvisioningStateUtil.isProfileOwner(this.context)){
            currentActMode = ActivationMode.PROFILE;
            return OK;
        }

        // The server answer picks the mode: 201 selects PROFILE, 200 selects DEVICE_OWNER and 409
        // selects STANDARD. Any other value, such as 210, is returned unchanged for
        // getServerActivationMode to handle.
        result = networkOperations.isManagedHttps();

        Logger2.logMessage("Server said: " + result);
        boolean isOreo;
        isOreo = ProvisioningStateUtil.versionIsAtLeastM();
        if (result == 201) {
            currentActMode = ActivationMode.PROFILE;
            // PROFILE mode is refused with 429 when ProvisioningStateUtil.versionIsAtLeastM() is
            // false.
            if (!isOreo) {
                return 429;
            }

            Logger2.logInfo(TAG, "Profile Activation!", context);

            // If this app is already device owner while the server asks for a profile, lock-task
            // pinning is ended (API 21 and up; failures are only logged) and 591 is returned.
            if (ProvisioningStateUtil.isDPCDeviceOwner(this.context)) {
                Logger2.logInfo("Unpinning", "We are owner, but we are trying to provision as WP", context);
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        context.stopLockTask();
                    }
                } catch (Exception e) {
                    Logger2.logInfo("Unpinning", "Failed to unpin", context);
                }
                return 591;
            }
        } else if (result == 200) {
            currentActMode = ActivationMode.DEVICE_OWNER;
            // DEVICE_OWNER mode needs the app to be device owner already; otherwise the result is
            // 429. For example, server 200 on a device where this app is not owner yields 429.
            if (!ProvisioningStateUtil.isDPCDeviceOwner(this.context)) {
                return 429;
            }
            Logger2.logDebug(TAG, "DO Activation!", context);
        } else if (result == 409) {
            currentActMode = ActivationMode.STANDARD;
            // STANDARD mode is refused the same way as PROFILE when the app is device owner:
            // pinning is ended and 591 is returned.
            if (ProvisioningStateUtil.isDPCDeviceOwner(this.context)) {
                Logger2.logInfo("Unpinning", "We are owner, but we are trying to provision as WP", context);
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        context.stopLockTask();
                    }
                } catch (Exception e) {
                    Logger2.logInfo("Unpinning", "Failed to unpin", context);
                }
                return 591;
            } else {
                Logger2.logDebug(TAG, "Standard Activation!", context);
            }
        } else {
            // Unknown codes leave currentActMode unchanged and are returned as they are.
            Logger2.logInfo(TAG, "Error checking for work profile: " + result, context);
            return result;
        }
        return OK;
    }

    /*
     * This method decides which mode to run based on server input and executes them.
     * */
    @Override
    protected Integer doInBackground(Void... params) {
        Logger2.logInfo(TAG, "ActivationTask doInBackground Start", context);
        int result;

        // Clears flags from any earlier run before the server is contacted.
        resetVariables();

        //Test Knox before getting message from the server
        testForSamsungKnoxAvailability();

        // publishProgress hands the string to onProgressUpdate on the UI thread.
        publishProgress(context.getString(R.string.pg_connecting_to_server));
        //Checking activationTask with the server
        result = getServerActivationMode();
        serverModeResult = result;
        // Checked before the result code because the already-installed case reports 200 but has no
        // mode set.
        if (shouldStopDoInBackground) {
            return OK;
        }
        if (result != OK) {
            return result;
        }

        //Doing the actual app activationTask
        switch (currentActMode) {
            case DEVICE_OWNER:
                result = doDeviceOwnerModeBackground();
                break;
            case PROFILE:
                result = doProfileModeBackground();
                break;
            case STANDARD:
                result = doStandardModeBackground();
                break;
            default:
                result = 401;
        }

        return result;
    }

    /*
     * Stores the permission result and wakes up the activation thread waiting for it.
     * */
    public void onPermissionsResult(int result) {
        // The value is stored before the lock is taken. A worker in getMissingPermissions that has
        // not yet checked it therefore sees the result and does not wait, and a worker already
        // waiting is woken. A value of -2 makes that step return 562.
        Logger2.logDebug(TAG, "permission grant with result: " + result, context);
        activationState.permissions_granted = result;
        if (permissionsLock != null) {
            synchronized (permissionsLock) {
                permissionsLock.notify();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logger2.logInfo("Activation", "In preExecute", context);
        // Runs on the UI thread before doInBackground starts, so the receiver is in place before
        // any step waits for a broadcast.
        registerReceivers();
        Logger2.logInfo("Activation", "Receivers registered", context);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (values != null && values.length > 0) {
            context.setLoadingMessage(values[0]);
            // Only the activation-in-progress message also switches the activity's badge; other
            // messages just replace the loading text.
            if (values[0].equals(context.getString(R.string.pg_activation_in_prog))) {
                context.updateBadgeToActivation();
            }
        }
    }

    @Override
    protected void onCancelled() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // printed and cancellation continues.
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);


        // Both unregister calls share one try block, so an exception from the first one also skips
        // the second; either way the exception is only printed.
        try {
            context.unregisterReceiver(mReceiver);
            context.unregisterReceiver(licenseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the receivers are unregistered, so no broadcast handler touches the
        // ActivationState that is nulled here.
        clearCache();

        Localization.updateLocale(context.getBaseContext());

        Logger2.logInfo(TAG, "Activation Result: " + result, context);

        // Clears the activity's handle on this task once the task is finished.
        context.activationTask = null;

        // 200 stores the MCC, updates session info, starts the scheduler and background service
        // and opens the main menu. 560 opens profile provisioning. 562 shows the
        // blocked-permissions dialog and returns without finishing the activity, so the dialog
        // stays on screen. 564 stops the Session service silently. Any other code stops Session
        // and shows an error screen.
        switch (result) {
            case OK:
                Logger2.logMessage("Success in activating");

                activationPrefs.setMcc(new PhoneInfo(context).getMcc());
                ActivationUtils.updateSessionInfoDB(context);
                Scheduler.getInstance(context).startScheduler(context);
                context.startService(new Intent(context, BackgroundBroadcastService.class));
                Navigation.showActivity(context, MainMenuActivity.class);
                break;
            case 560:
                Navigation.showProfileActActivity(context);
                break;
            case 562:
                Navigation.getBlockedPermissionsDialog(context, 3).show();
                return;
            case 564:
                ServiceUtils.stopServiceIfRunning(context, Session.class);
                break;

            default:
                Logger2.logMessage("general activation failure");
                ServiceUtils.stopServiceIfRunning(context, Session.class);
                String errorMessage = ActivationError.getMessage(context, result);
                Navigation.showErrorActivity(context, errorMessage, 1);
                break;

        }
        context.finish();
    }

    private int doProfileModeBackground() {
        // The mode string is saved before any check, so it stays saved even when this method fails
        // early.
        activationPrefs.setAppActivationMode("WORK");
        Logger2.logInfo("Act-WORK", "We set the app activation mode to WORK", context);
        // Same device-owner guard as in checkActivationModeWithServer; it applies here too when
        // PROFILE was chosen because the app is already profile owner.
        if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
            Logger2.logInfo("Unpinning", "We are owner, but we are trying to provision as WP", context);
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    context.stopLockTask();
                }
            } catch (Exception e) {
                Logger2.logInfo("Unpinning", "Failed to unpin", context);
            }
            return 591;
        }

        // Returns 560 when the profile still has to be created and provisioning is allowed;
        // onPostExecute then opens the provisioning screen. It returns 561 when provisioning is
        // not allowed.
        int profileActivationResult = initiateProfileActivation();
        Logger2.logInfo("Act-WORK", "profileActivationResult: " + profileActivationResult, context);
        if (profileActivationResult != OK) {
            return profileActivationResult;
        }

        // Runs only once the app is profile owner, after managed configurations have been enabled.
        ProvisioningStateUtil.enablePermissions(context);

        Logger2.logInfo("Android 10", "Permissions enabled", context);

        publishProgress(context.getString(R.string.pg_activation_in_prog));

        // Step order: managed account, Samsung status, bootstrap request, bootstrap result, first
        // session, push registration, completion. Each step needs the previous one to have
        // succeeded.
        int addGoogleManagedAccountResult = addGoogleManagedAccount();
        Logger2.logInfo("Act-WORK", "addGoogleManagedAccountResult: " + addGoogleManagedAccountResult, context);
        if (addGoogleManagedAccountResult != OK) {
            return addGoogleManagedAccountResult;
        }

        int samsungSafeResult = networkOperations.getIfSamsungSafeHttps();
        Logger2.logInfo("Act-WORK", "samsungSafeResult: " + samsungSafeResult, context);
        if (samsungSafeResult != OK) {
            return samsungSafeResult;
        }
        int bootstrapResult = getBootstrap();
        Logger2.logInfo("Act-WORK", "bootstrapResult: " + bootstrapResult, context);
        if (bootstrapResult != OK) {
            return bootstrapResult;
        }
        int bootstrapHttpsResult = getBootstrapHttps();
        Logger2.logInfo("Act-WORK", "bootstrapHttpsResult: " + bootstrapHttpsResult, context);
        if (bootstrapHttpsResult != OK) {
            return bootstrapHttpsResult;
        }
        int firstSessionWaitResult = firstSessionWait();
        Logger2.logInfo("Act-WORK", "firstSessionWaitResult: " + firstSessionWaitResult, context);
        if (firstSessionWaitResult != OK) {
            return firstSessionWaitResult;
        }
        int fcmActivationResult = waitOnFcmRegistration();
        Logger2.logInfo("Act-WORK", "fcmActivationResult: " + fcmActivationResult, context);
        if (fcmActivationResult != OK) {
            return fcmActivationResult;
        }
        int completeActivationResult = completeActivation();
        Logger2.logInfo("Act-WORK", "completeActivationResult: " + completeActivationResult, context);
        if (completeActivationResult != OK) {
            return completeActivationResult;
        }
        Logger2.logInfo("Act-WORK", "All WORK activationTask steps completed successfully", context);
        return OK;
    }

    private int initiateProfileActivation() {
        // When the app is profile owner, Play Store managed configurations are enabled and 200 is
        // returned. Otherwise the flag set on 560 records that profile-owner provisioning was
        // started.
        if (!ProvisioningStateUtil.isProfileOwner(context)) {
            if (ProvisioningStateUtil.isProvisioningAllowed(context, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
                new ActivationPreferences(context).setAfwProfileOwner(true);
                return 560;
            } else {
                return 561;
            }
        } else {
            enabledManagedConfigurations();
        }
        return OK;
    }

    private int doDeviceOwnerModeBackground() {
        activationPrefs.setAppActivationMode("OWNER");
        Logger2.logInfo("Act-OWNER", "We set the app activation mode to OWNER", context);

        // Progress is shown before the Google account step, because that step can wait several
        // minutes.
        publishProgress(context.getString(R.string.pg_activation_in_prog));

        // Managed configurations are set up before the work account is added.
        enabledManagedConfigurations();

        int addGoogleManagedAccountResult = addGoogleManagedAccount();
        if (addGoogleManagedAccountResult != OK) {
            Logger2.logInfo("Act-OWNER", "addGoogleManagedAccountResult: " + addGoogleManagedAccountResult, context);
            return addGoogleManagedAccountResult;
        }
        int samsungSafeResult = networkOperations.getIfSamsungSafeHttps();
        if (samsungSafeResult != OK) {
            Logger2.logInfo("Act-OWNER", "samsungSafeResult: " + samsungSafeResult, context);
            return samsungSafeResult;
        }
        // Unlike the profile chain, the device-owner chain also activates the Samsung license.
        int samsungLicenseActivationResult = activateSamsungLicense();
        if (samsungLicenseActivationResult != OK) {
            Logger2.logInfo("Act-OWNER", "samsungLicenseActivationResult: " + samsungLicenseActivationResult, context);
            return samsungLicenseActivationResult;
        }
        int bootstrapResult = getBootstrap();
        if (bootstrapResult != OK) {
            Logger2.logInfo("Act-OWNER", "bootstrapResult: " + bootstrapResult, context);
            return bootstrapResult;
        }
        int bootstrapHttpsResult = getBootstrapHttps();
        if (bootstrapHttpsResult != OK) {
            Logger2.logInfo("Act-OWNER", "bootstrapHttpsResult: " + bootstrapHttpsResult, context);
            return bootstrapHttpsResult;
        }
        int firstSessionWaitResult = firstSessionWait();
        if (firstSessionWaitResult != OK) {
            Logger2.logInfo("Act-OWNER", "firstSessionWaitResult: " + firstSessionWaitResult, context);
            return firstSessionWaitResult;
        }
        int gcmActivationResult = waitOnFcmRegistration();
        if (gcmActivationResult != OK) {
            Logger2.logInfo("Act-OWNER", "fcmActivationResult: " + gcmActivationResult, context);
            return gcmActivationResult;
        }
        int completeActivationResult = completeActivation();
        if (completeActivationResult != OK) {
            Logger2.logInfo("Act-OWNER", "completeActivationResult: " + completeActivationResult, context);
            return completeActivationResult;
        }
        Logger2.logInfo("Act-OWNER", "All OWNER activationTask steps completed successfully", context);
        return OK;
    }

    private int doStandardModeBackground() {
        activationPrefs.setAppActivationMode("STANDARD");

        // On API 29 and up this mode returns 590 at once; the mode string has already been saved.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return 590;
        }

        Logger2.logInfo("Act-STANDARD", "We set the app activation mode to STANDARD", context);
        int enableDeviceManagerResult;
        int samsungSafeResult;
        int samsungLicenseActivationResult;
        int bootstrapResult;
        int bootstrapHttpsResult;
        int firstSessionWaitResult;

        // Non-Samsung devices go through the runtime-permission prompt; Samsung devices skip it
        // and try BaseEnterpriseInfo further down instead.
        if (!DeviceChecks.isSamsungDevice()) {
            int permissionResult = getMissingPermissions();
            if (permissionResult != OK) {
                Logger2.logInfo("Act-STANDARD", "permissionResult: " + permissionResult, context);
                return permissionResult;
            }
        }

        // Device administration must be active before the Samsung and bootstrap steps run.
        enableDeviceManagerResult = ActivationUtils.enableDeviceManager(context);
        if (enableDeviceManagerResult != OK) {
            Logger2.logInfo("Act-STANDARD", "enableDeviceManagerResult: " + enableDeviceManagerResult, context);
            return enableDeviceManagerResult;
        }

        samsungSafeResult = networkOperations.getIfSamsungSafeHttps();
        if (samsungSafeResult != OK) {
            Logger2.logInfo("Act-STANDARD", "samsungSafeResult: " + samsungSafeResult, context);
            return samsungSafeResult;
        }

        samsungLicenseActivationResult = activateSamsungLicense();
        if (samsungLicenseActivationResult != OK) {
            Logger2.logInfo("Act-STANDARD", "samsungLicenseActivationResult: " + samsungLicenseActivationResult, context);
            return samsungLicenseActivationResult;
        }

        if (DeviceChecks.isSamsungDevice()) {
            Logger2.logInfo("Permissions: ", "We are samsung", context);
            // A failure here is only logged, so activation goes on even if BaseEnterpriseInfo
            // cannot be obtained yet.
            try {
                BaseEnterpriseInfo.getInstance(context);
            } catch (Exception e) {
                Logger2.logInfo("Enterprise exception", "Cant grant permissions now", context);
            }
        }

        bootstrapResult = getBootstrap();
        if (bootstrapResult != OK) {
            Logger2.logInfo("Act-STANDARD", "bootstrapResult: " + bootstrapResult, context);
            return bootstrapResult;
        }
        bootstrapHttpsResult = getBootstrapHttps();
        if (bootstrapHttpsResult != OK) {
            Logger2.logInfo("Act-STANDARD", "bootstrapHttpsResult: " + bootstrapHttpsResult, context);
            return bootstrapHttpsResult;
        }
        firstSessionWaitResult = firstSessionWait();
        if (firstSessionWaitResult != OK) {
            Logger2.logInfo("Act-STANDARD", "firstSessionWaitResult: " + firstSessionWaitResult, context);
            return firstSessionWaitResult;
        }
        int gcmActivationResult = waitOnFcmRegistration();
        if (gcmActivationResult != OK) {
            Logger2.logInfo("Act-STANDARD", "gcmActivationResult: " + gcmActivationResult, context);
            return gcmActivationResult;
        }
        int completeActivationResult = completeActivation();
        if (completeActivationResult != OK) {
            Logger2.logInfo("Act-STANDARD", "completeActivationResult: " + completeActivationResult, context);
            return completeActivationResult;
        }
        Logger2.logInfo("Act-STANDARD", "All STANDARD activationTask steps completed successfully", context);
        return OK;
    }

    private void enabledManagedConfigurations() {
        // Enables the Google managed-configurations proxy for this app's admin component. The Play
        // Store package is then allowed to manage app restrictions, by delegated scope on API 26
        // and up or as the restrictions-managing package on API 24 and 25; below API 24 only the
        // proxy is enabled.
        ComponentName componentName = new ComponentName(context, DeviceAdminReceiver.class);
        ManagedConfigurationsProxyController managedConfigsProxy =
                new ManagedConfigurationsProxyController(context, componentName);
        managedConfigsProxy.enable();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ArrayList<String> scopes = new ArrayList<>();
            scopes.add(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS);
            // requireNonNull turns a missing DevicePolicyManager into a NullPointerException
            // instead of a later failure.
            Objects.requireNonNull((DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE))
                    .setDelegatedScopes(new ComponentName(context, DeviceAdminReceiver.class),
                            "com.android.vending", scopes);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE);
                devicePolicyManager.setApplicationRestrictionsManagingPackage(componentName, "com.android.vending");
                Logger2.logDebug(TAG, "Google play set to manage configs", context);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    private int completeActivation() {
        // A new lock is made for each call. The worker waits up to 90 seconds only if activation
        // has not been reported yet, and is woken by the ACTIVATION_COMPLETED or SESSION_COMPLETED
        // broadcasts.
        completeActivationLock = new Object();
        if (!activationState.activated) {
            synchronized (completeActivationLock) {
                try {
                    completeActivationLock.wait(90 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences state = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
        // A persisted ActivationCompleted flag counts as success too, so completion recorded
        // outside this receiver is still seen; if neither is set the result is 912.
        if (activationState.activated || state.getBoolean("ActivationCompleted", false)) {
            Logger2.logMessage("Successfully activated");
            activationPrefs.setAppActivationStatus(true);
            return OK;
        }
        return 912;
    }


    private int addGoogleManagedAccount() {
        // Only runs when ProvisioningStateUtil.isManagedByTestDPC is true; otherwise it returns
        // 419.
        boolean isAfw = ProvisioningStateUtil.isManagedByTestDPC(context);
        if (isAfw) {
            // The working environment is checked at most twice, each time waiting up to 5 minutes
            // for the callback. If it is still unsupported after the second try, the result is
            // 553.
            if (!activationPrefs.getAfwEnvSupported()) {
                Logger2.logInfo(TAG, "afw: Google for Work Account is missing!", context);
                // The lock must exist before ensureWorkingEnvironment is called so its callback
                // has an object to notify.
                afwSupportLock = new Object();
                dpcSupportEnsureWorkingEnvironment();
                synchronized (afwSupportLock) {
                    try {
                        afwSupportLock.wait(5 * 60 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger2.logInfo(TAG, "afw: ensure working environment ended!!", context);

                if (!activationPrefs.getAfwEnvSupported()) {
                    Logger2.logInfo(TAG, "afw: Google for Work Account is missing!", context);
                    afwSupportLock = new Object();
                    dpcSupportEnsureWorkingEnvironment();
                    synchronized (afwSupportLock) {
                        try {
                            afwSupportLock.wait(5 * 60 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!activationPrefs.getAfwEnvSupported()) {
                        return 553;
                    }
                }
            }
            String nonce;

            if (!activationPrefs.getAfwAccountAdded()) {
                AndroidForWorkAccountSupport dpcAccountSupport = new AndroidForWorkAccountSupport(context,
                        new ComponentName(context, DeviceAdminReceiver.class));
                // The token call returns either a nonce or one of the strings "402" or "459",
                // which are turned into the matching int error code.
                nonce = networkOperations.getManagedAccountTokenHttps();
                if (nonce.equals("402") || nonce.equals("459")) {
                    return Integer.parseInt(nonce);
                }

                // Created before the account add starts because both callbacks synchronize on it
                // without a null check.
                afwAccountAddLock = new Object();
                dpcAccountSupport.addAndroidForWorkAccount(nonce, new WorkAccountAddedCallback() {
                    @Override
                    public void onAccountReady(Account account, String accessToken) {
                        Logger2.logDebug(TAG, "afw: AFW Account successfully added and ready!", context);
                        // A value of 1 marks success; onFailure instead stores the code from
                        // ActivationError.getCode. The worker checks for -1 to know no callback
                        // has come yet.
                        activationState.afw_account_added = 1;
                        activationPrefs.setAfwAccntAdded(true);
                        synchronized (afwAccountAddLock) {
                            afwAccountAddLock.notify();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // When the single-store-account flag is on (API 21 and up), the new
                            // account is made the only allowed one.
                            if (context.getResources().getBoolean(R.bool.feature_flag_allow_only_one_store_account)) {
                                ProvisioningStateUtil.setAsOnlyAllowedAccount(context, account);
                            }
                        }
                    }

                    @Override
                    public void onFailure(WorkAccountAddedCallback.Error error) {
                        Logger2.logInfo(TAG, "afw: Failed to add AFW Account", context);
                        activationState.afw_account_added = ActivationError.getCode(error);
                        synchronized (afwAccountAddLock) {
                            afwAccountAddLock.notify();
                        }
                    }
                });

                // The value is checked under the lock, so a callback that already ran is not
                // missed. This wait has no timeout and lasts until one of the callbacks notifies.
                synchronized (afwAccountAddLock) {
                    if (activationState.afw_account_added == -1) {
                        try {
                            afwAccountAddLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // -1 means no callback set a value (for example the wait was interrupted) and
                // gives 479. 1 applies the post-account restrictions unless the debug flag is set,
                // with a report of "single_account" or an empty string. Any other value is the
                // failure code.
                switch (activationState.afw_account_added) {
                    case -1:
                        return 479;
                    case 1:
                        if (!context.getResources().getBoolean(R.bool.debug_flag_do_not_apply_default_restrictions)) {
                            String reportBuffer = "";

                            if (context.getResources().getBoolean(R.bool.feature_flag_allow_only_one_store_account)) {
                                reportBuffer += "single_account";
                            }
                            Logger2.logInfo("Restrictions", "Restrictions: " + reportBuffer, context);
                            ProvisioningStateUtil.applyPostAddingAccountConfigs(context, reportBuffer);
                        } else {
                            Logger2.logInfo("Restrictions", "Not applying them for debug purposes.", context);
                        }
                        return OK;
                    default:
                        return activationState.afw_account_added;
                }
            } else {
                // The account was added in an earlier run, so no new nonce is requested.
                Logger2.logDebug(TAG, "Afw account is already added!", context);
            }

            return OK;
        } else {
            return 419;
        }
    }

    private void dpcSupportEnsureWorkingEnvironment() {
        // Starts the asynchronous working-environment check; the result arrives later in a
        // callback, not as a return value.
        AndroidForWorkAccountSupport dpcAccountSupport = new AndroidForWorkAccountSupport(context,
                new ComponentName(context, DeviceAdminReceiver.class));
        dpcAccountSupport.ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
            @Override
            public void onFailure(WorkingEnvironmentCallback.Error error) {
                Logger2.logInfo(TAG, "afw: AFW accounts not supported!", context);
                // The null check covers a callback that arrives after clearCache has dropped the
                // lock.
                if (afwSupportLock != null) {
                    synchronized (afwSupportLock) {
                        afwSupportLock.notify();
                    }
                }
                activationPrefs.setAfwEnvSupported(false);
            }

            @Override
            public void onSuccess() {
                Logger2.logDebug(TAG, "afw: AFW accounts supported!", context);
                if (afwSupportLock != null) {
                    synchronized (afwSupportLock) {
                        afwSupportLock.notify();
                    }
                }
                activationPrefs.setAfwEnvSupported(true);
            }
        });
        Logger2.logInfo(TAG, "afw: ensure working environment called!!", context);
    }


    /*
     * Waits up to the given number of seconds while the license receiver has not reported a result yet.
     * */
    private void waitIfNotEmptyOverTime(int seconds) {
        // Waits in one-second slices, recursing with one second less each time, until the receiver
        // reports something other than -1000 or the time runs out. For example, 30 means at most
        // 30 timed waits, each one nesting one level deeper while holding the same reentrant Lock.
        Logger2.logInfo("RICABIND", "Seconds left waiting: " + seconds, context);
        // Zero or negative time left ends the wait without checking the receiver.
        if (seconds <= 0) {
            return;
        }
        if (licenseReceiver != null && licenseReceiver.success == -1000) {
            Logger2.logInfo("RICABIND", "It is still: " + licenseReceiver.success, context);
            synchronized (Lock) {
                try {
                    Lock.wait(1000);
                    waitIfNotEmptyOverTime(seconds - 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } else {
            Logger2.logInfo("Rica", ((licenseReceiver != null) ? ("It was filled look: " + licenseReceiver.success) : "It was null, the receiver"), context);
        }
    }

    private int firstSessionWait() {
        // Waits up to 3 minutes for SESSION_STARTED unless it was already seen; the lock is
        // created only when a wait is needed.
        if (!activationState.session_started) {
            startSessionLock = new Object();
            synchronized (startSessionLock) {
                try {
                    startSessionLock.wait(3 * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences state = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
        // A persisted FirstSession flag also counts as a started session; if neither is set the
        // result is 801.
        if (activationState.session_started || state.getBoolean("FirstSession", false)) {
            return OK;
        }
        return 801;
    }

    private int getBootstrap() {
        // Listening mode is turned on before the activation request. It is turned off again on the
        // 210 path here and in getBootstrapHttps.
        activationPrefs.setBootstrapListeningMode(true);
        int activateResult = networkOperations.activateMsisdnHttps();
        // 210 means success with no further steps if a profile is already installed, and 408 if
        // not.
        if (activateResult == 210) {
            activationPrefs.setBootstrapListeningMode(false);
            if (ActivationUtils.isProfileInstalled(context)) {
                activationPrefs.setAppActivationStatus(true);
                return OK;
            }
            return 408;
        }
        if (activateResult != OK) {
            return activateResult;
        }
        return OK;
    }

    private int getBootstrapHttps() {
        // The lock is created before either branch so a bootstrap broadcast during the wait can
        // notify it.
        bootstrapLock = new Object();
        // A resource flag picks the source: a direct HTTPS fetch using the stored msisdn and code,
        // or a wait for the bootstrap broadcast.
        if (context.getResources().getBoolean(R.bool.get_boostrap_https)) {
            activationPrefs.setBootstrapListeningMode(false);
            BootstrapHttps bootstrapHttps = new BootstrapHttps(context);
            int httpsResponse = bootstrapHttps.getBootstrap(msisdn, code);
            if (httpsResponse != OK) {
                return httpsResponse;
            }
        } else {
            // Waits up to 90 seconds only while neither bootstrap value has been set by the
            // receiver.
            if (activationState.bootstrap_received == -1 &&
                    activationState.bootstrap_accepted == -1) {
                synchronized (bootstrapLock) {
                    try {
                        bootstrapLock.wait(90 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            activationPrefs.setBootstrapListeningMode(false);
            // Maps the received and accepted values to a status code. For example, a broadcast
            // with result false gives received 1 and accepted 0.
            int bootstrapResult = ActivationUtils.getBootstrapStatusCode(
                    activationState.bootstrap_received,
                    activationState.bootstrap_accepted);
            if (bootstrapResult != OK) {
                return bootstrapResult;
            }
        }
        return OK;
    }

    private int getMissingPermissions() {
        // Runtime permissions only exist from API 23, so older versions succeed at once.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return OK;
        }

        if (showPermissionsPopup()) {
            // The lock exists before the message screen opens, so onPermissionsResult can notify
            // it.
            permissionsLock = new Object();
            Navigation.showMessageActivity(context, 3);
            synchronized (permissionsLock) {

                // Checked under the lock so an answer already stored is not waited for. The wait
                // has no timeout; only -2 fails the step with 562, and any other answer continues.
                if (activationState.permissions_granted == Integer.MIN_VALUE) {
                    try {
                        permissionsLock.wait();
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }

                if (activationState.permissions_granted == -2) {
                    return 562;
                }
            }
        }
        return OK;
    }

    private boolean showPermissionsPopup() {
        // The prompt is needed when device admin is inactive or when UserPermission status 3 is
        // not granted.
        DeviceAdminController adminController = new DeviceAdminController(context, DeviceAdminReceiver.class);
        if (!adminController.isAdminActive()) {
            return true;
        }

        UserPermission permissionHelper = new UserPermission(context);
        int permissionStatus = permissionHelper.getStatus(3);
        return permissionStatus != PackageManager.PERMISSION_GRANTED;
    }

    private int getServerActivationMode() {
        int connectionResult = checkActivationModeWithServer();
        Logger2.logMessage("Checking activation mode result: " + connectionResult);
        // Code 210 from the server ends activation early: with a profile installed it is marked
        // activated and the mode steps are skipped, otherwise the code becomes 408.
        if (connectionResult == 210) {
            activationPrefs.setBootstrapListeningMode(false);
            if (ActivationUtils.isProfileInstalled(context)) {
                shouldStopDoInBackground = true;
                activationPrefs.setAppActivationStatus(true);
                return OK;
            } else {
                connectionResult = 408;
            }
        }
        return connectionResult;
    }

    private int activateSamsungLicense() {
        boolean isSamsung = DeviceChecks.isSamsungDevice();
        // Non-Samsung devices, or devices whose stored Samsung status preference is false, need no
        // license and succeed at once.
        if (!isSamsung || !activationPrefs.getSamsungSafeStatus()) {
            Logger2.logInfo("RicaLicense", "Manufacturer is samsung?: " + isSamsung, context);
            return OK;
        }

        licenseReceiver = new SamsungLicenseReceiver();
        IntentFilter licenseStatusFilter = new IntentFilter();
        licenseStatusFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        licenseStatusFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        // Knox's licence status comes from another package, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Knox's license status comes from another package, so the receiver must be exported
            // on API 33 and up.
            context.registerReceiver(licenseReceiver, licenseStatusFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(licenseReceiver, licenseStatusFilter);
        }

        // at most two attempts while the receiver still has no result
        for (int j = 0; j < 2; j++) {
            if (licenseReceiver.success != -1000) {
                break;
            }

            // The Knox 3 flag from testForSamsungKnoxAvailability decides which key is fetched and
            // which activation call is used.
            if (activationPrefs.getKnox3Supported()) {
                String modern_license_key = networkOperations.getResponseHttps("modern_samsung_license");
                SamsungLicenseUtils.ActivateLicense(context, modern_license_key);
            } else {
                String license_key = networkOperations.getResponseHttps("license");
                SamsungLicenseUtils.ActivateBackwardsCompatibleLicense(context, license_key);
            }

            waitIfNotEmptyOverTime(30);
        }


        try {
            context.unregisterReceiver(licenseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Knox status 0 maps to 200; any other status, including -1000 when nothing arrived, is
        // returned as the error code.
        return licenseReceiver.success == 0 ? OK : licenseReceiver.success;
    }

    private void testForSamsungKnoxAvailability() {
        Logger2.logInfo("LicenseRica", "test for samsung knox3", context);

        try {
            // Class.forName throws if the Knox license class is not on the device, and the catch
            // block then stores false.
            Class.forName("com.samsung.android.knox.license.KnoxEnterpriseLicenseManager");
            KnoxPolicyManager settings = KnoxPolicyManager.getInstance(context);
            boolean res = settings.isStatusOk();
            Logger2.logInfo("Knox version", settings.getStatusMessage(), context);
            Logger2.logInfo("LicenseRica", "knox 3 is " + (res ? "" : "not") + " supported", context);

            activationPrefs.setKnox3Supported(res);

        } catch (Exception e) {
            activationPrefs.setKnox3Supported(false);
            Logger2.logInfo("LicenseRica", "knox 3 is not supported", context);
        }

    }

    private void registerReceivers() {
        // Six actions are registered; ADMIN_PROVISIONING_COMPLETED has no case in onReceive, so it
        // is received but ignored.
        IntentFilter actionFilters = new IntentFilter();
        actionFilters.addAction(EventsBroadcaster.EVENT_BOOTSTRAP_AUTHENTICATION);
        actionFilters.addAction(EventsBroadcaster.EVENT_SESSION_STARTED);
        actionFilters.addAction(EventsBroadcaster.EVENT_GCM_REGISTRATION);
        actionFilters.addAction(EventsBroadcaster.EVENT_ACTIVATION_COMPLETED);
        actionFilters.addAction(EventsBroadcaster.EVENT_SESSION_COMPLETED);
        actionFilters.addAction(EventsBroadcaster.EVENT_ADMIN_PROVISIONING_COMPLETED);
        mReceiver = new ActivationStatusUpdateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These events come from within the app, so on API 33 and up the receiver is
            // registered as not exported.
            context.registerReceiver(mReceiver, actionFilters, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, actionFilters);
        }
        Logger2.logInfo("Activation", "Registered ActivationStatusUpdateReceiver", context);
    }

    private void clearCache() {
        // Nulling the locks makes late notifiers skip them through their null checks; the state
        // object is released once the result has been handled.
        permissionsLock = null;
        activationState = null;
        bootstrapLock = null;
        startSessionLock = null;
        fcmLock = null;
        completeActivationLock = null;
        afwAccountAddLock = null;
        afwSupportLock = null;
    }

    /*
     * A helper method just to reset all the fields that might be used again to initial values.
     * */
    private void resetVariables() {
        // Also sets FreshRunLocation to true in the default shared preferences on every run.
        serverModeResult = 0;
        shouldStopDoInBackground = false;
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean("FreshRunLocation",
                        true).apply();
    }

    private int waitOnFcmRegistration() {
        // The lock exists before the service starts, so a quick GCM_REGISTRATION broadcast can
        // notify it.
        fcmLock = new Object();
        // The registration answers with the GCM_REGISTRATION event this waits for.
        context.startService(new Intent(context, RegistrationIntentService.class));

        // Waits up to 90 seconds while no registration result has arrived. GCM_REGISTRATION,
        // ACTIVATION_COMPLETED and SESSION_COMPLETED can all end the wait early.
        if (activationState.fcm_registration == -1) {
            synchronized (fcmLock) {
                try {
                    fcmLock.wait(90 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Persisted flags fill gaps: a recorded first session counts as a successful registration,
        // and a recorded completion counts as activation. The status code is then taken from both
        // values.
        SharedPreferences state = context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
        if (activationState.fcm_registration != 1 &&
                state.getBoolean("FirstSession", false)) {
            activationState.fcm_registration = 1;
        }
        if (!activationState.activated &&
                state.getBoolean("ActivationCompleted", false)) {
            activationState.activated = true;
        }
        int fcmActivationResult = ActivationUtils.getActivationStatusCode(
                activationState.fcm_registration,
                activationState.activated);
        if (fcmActivationResult != OK) {
            return fcmActivationResult;
        }
        return OK;
    }

    /**
     * PROFILE, DEVICE_OWNER and STANDARD each have their own background chain.
     */
    private enum ActivationMode {PROFILE, DEVICE_OWNER, STANDARD}


    /*
     * This is a receiver class that handles all the broadcasts related to activation process and their results.
     * */
    class ActivationStatusUpdateReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread. It writes into ActivationState and wakes the worker's lock for
         * the matching step, skipping locks that are still null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.logDebug(TAG, "Broadcast Received for ActivationStatusUpdateReceiver", context);
            String action = intent.getAction();
            // getBoolean returns false when the extra is missing, which counts as a failed result.
            boolean result = intent.getExtras().getBoolean(EventsBroadcaster.EXTRA_RESULT);
            Logger2.logDebug(TAG, "Broadcast Received: " + action + ", result: " + result, context);
            // Actions with no case keep -1 and change nothing.
            byte event = -1;
            switch (action) {
                case EventsBroadcaster.EVENT_BOOTSTRAP_AUTHENTICATION:
                    event = 0;
                    break;
                case EventsBroadcaster.EVENT_SESSION_STARTED:
                    event = 1;
                    break;
                case EventsBroadcaster.EVENT_GCM_REGISTRATION:
                    event = 2;
                    break;
                case EventsBroadcaster.EVENT_ACTIVATION_COMPLETED:
                    event = 3;
                    break;
                case EventsBroadcaster.EVENT_SESSION_COMPLETED:
                    event = 4;
                    break;
            }
            switch (event) {
                case 0:
                    // Receiving any bootstrap event sets received; the broadcast result decides
                    // accepted.
                    activationState.bootstrap_received = 1;
                    activationState.bootstrap_accepted = result ? 1 : 0;
                    if (bootstrapLock != null) {
                        synchronized (bootstrapLock) {
                            bootstrapLock.notify();
                        }
                    }
                    break;
                case 1:
                    // Marks the session as started whatever the result extra says.
                    activationState.session_started = true;
                    if (startSessionLock != null) {
                        synchronized (startSessionLock) {
                            startSessionLock.notify();
                        }
                    }
                    break;
                case 2:
                    activationState.fcm_registration = result ? 1 : 0;
                    if (fcmLock != null) {
                        synchronized (fcmLock) {
                            fcmLock.notify();
                        }
                    }
                    break;
                case 3:
                    Logger2.logInfo("Activation", "Activation Complete received", context);
                    // Completion wakes both the push-registration wait and the completion wait, so
                    // neither runs to its full timeout.
                    activationState.activated = true;
                    if (fcmLock != null) {
                        synchronized (fcmLock) {
                            fcmLock.notify();
                        }
                    }
                    if (completeActivationLock != null) {
                        synchronized (completeActivationLock) {
                            completeActivationLock.notify();
                        }
                    }
                    break;
                case 4:
                    // Session completion also wakes both waits, which then re-check the persisted
                    // preference flags.
                    activationState.session_completed = result ? 1 : 0;
                    if (fcmLock != null) {
                        synchronized (fcmLock) {
                            fcmLock.notify();
                        }
                    }
                    if (completeActivationLock != null) {
                        synchronized (completeActivationLock) {
                            completeActivationLock.notify();
                        }
                    }
                    break;
            }

        }
    }

    /*
     * This is a convenience class to store all the statuses that we get from the servers and use it for consistency checks.
     * Object of this class should be set to null as soon as activation is complete to avoid seeing the values which are no longer needed.
     * */
    private class ActivationState {
        /**
         * Integer.MIN_VALUE means no permission answer yet; -2 means the permissions were blocked.
         */
        int permissions_granted = Integer.MIN_VALUE;
        /**
         * For the int fields, -1 means nothing has been reported yet; the receiver then stores 1
         * or 0, or an error code in afw_account_added.
         */
        int bootstrap_received = -1;
        int bootstrap_accepted = -1;
        boolean session_started = false;
        boolean activated = false;
        int session_completed = -1;
        int fcm_registration = -1;
        int afw_account_added = -1;

        ActivationState() {
        }
    }

}

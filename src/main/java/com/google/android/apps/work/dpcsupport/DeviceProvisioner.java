/*
 * Drives provisioning as a chain of steps where each step calls the next only on success:
 * startProvisioning checks preconditions, then ensurePlayStore (downloading and installing the
 * store if outdated), ensurePlayServices (preparing and updating it if outdated),
 * removeEnrollerAccounts and enableWorkAccountAuthenticator. A run ends at the first reportFailure
 * or at reportSuccess. Every report goes through the callback field that startProvisioning sets,
 * so that method must be called before any other step. The download, install and update steps
 * finish asynchronously through backgroundHandler. Their progress is mapped into fixed sub-ranges
 * between the PROGRESS_ constants.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import java.io.InputStream;
import java.util.Collections;

/**
 * Provisions the device by installing Play related packages.
 * This includes Play Store itself, Play Services, and work account authenticator in Android
 * Accounts Service.
 *
 */
class DeviceProvisioner {

    // Progress values for provisioning process. The intervals between these values reflect their
    // relative weight in reporting progress.
    static final float PROGRESS_DOWNLOAD_START = 0.05f;
    /**
     * The download occupies 0.05 to 0.25, a span of 0.2, which is the scale factor used in
     * downloadPlayStore's progress listener.
     */
    static final float PROGRESS_DOWNLOAD_DONE = 0.25f;
    static final float PROGRESS_STORE_READY = 0.4f;
    /**
     * The Play Services update occupies 0.45 to 0.7, the span that updatePlayServices maps the
     * updater's 0..1 progress into.
     */
    static final float PROGRESS_SERVICES_UPDATE_START = 0.45f;
    static final float PROGRESS_SERVICES_READY = 0.7f;
    static final float PROGRESS_ACCOUNTS_CLEANED = 0.8f;
    static final float PROGRESS_COMPLETE = 1f;

    /**
     * Read by hasArcDeviceManagement; when this system feature is present, startProvisioning skips
     * the check that setup has finished.
     */
    @VisibleForTesting
    static final String FEATURE_ARC_DEVICE_MANAGEMENT = "org.chromium.arc.device_management";

    /**
     * Passed to ManifestChecker.hasRequiredPermissions in startProvisioning; if that check rejects
     * the list, provisioning stops with FAILED_PRECONDITION.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
            "android.permission.GET_ACCOUNTS",
            "android.permission.KILL_BACKGROUND_PROCESSES",
            "android.permission.MANAGE_ACCOUNTS",
            "android.permission.WRITE_SYNC_SETTINGS",
            "com.google.android.providers.gsf.permission.READ_GSERVICES"
    };

    private final Context context;
    private final Handler backgroundHandler;
    private final ComponentName adminComponent;
    private final DevicePolicyManager devicePolicyManager;
    private final DeviceOwnerChecker playServicesChecks;
    /**
     * Built from the context in the constructor rather than injected, so tests cannot replace it
     * through the constructor.
     */
    private PlayVersionChecker packageVersionChecker;
    private final WorkAccountApiHelper workAccountApiHelper;
    private final EnrollerAccountSyncHelper enrollerAccountSyncHelper;
    private final SystemInstallersDisabler systemInstallersDisabler;
    private final boolean supportWorkAccount;

    /**
     * Set by startProvisioning and dereferenced by every report method, so any report made before
     * startProvisioning would throw NullPointerException.
     */
    private ProvisioningCallback callback;

    /**
     * Production constructor: builds the real helpers from context and adminComponent and
     * delegates to the injectable constructor.
     */
    DeviceProvisioner(
            Context context,
            ComponentName adminComponent,
            Handler backgroundHandler,
            boolean supportWorkAccount) {
        this(context,
                adminComponent,
                backgroundHandler,
                supportWorkAccount,
                new WorkAccountApiHelper(context),
                new EnrollerAccountSyncHelper(context),
                new SystemInstallersDisabler(context, adminComponent));
    }

    /**
     * The helpers can be injected here, but DevicePolicyManager, DeviceOwnerChecker and
     * PlayVersionChecker are still created from the context.
     */
    @VisibleForTesting
    DeviceProvisioner(
            Context context,
            ComponentName adminComponent,
            Handler backgroundHandler,
            boolean supportWorkAccount,
            WorkAccountApiHelper workAccountApiHelper,
            EnrollerAccountSyncHelper disableEnrollerAccountSyncHelper,
            SystemInstallersDisabler disableSystemInstallers) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.backgroundHandler = backgroundHandler;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        this.playServicesChecks = new DeviceOwnerChecker(context);
        this.supportWorkAccount = supportWorkAccount;
        this.packageVersionChecker = new PlayVersionChecker(context);
        this.workAccountApiHelper = workAccountApiHelper;
        this.enrollerAccountSyncHelper = disableEnrollerAccountSyncHelper;
        this.systemInstallersDisabler = disableSystemInstallers;
    }

    /**
     * An outdated Play Services hands off to updatePlayServices, whose success later reaches
     * removeEnrollerAccounts. An up-to-date one jumps to 0.7 and continues directly. A missing
     * package ends provisioning with PLAY_SERVICES_NOT_FOUND.
     */
    private void ensurePlayServices() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");
        try {
            if (!packageVersionChecker.isPlayServicesUpToDate()) {
                // Computed the same way as inside PlayVersionChecker.isPlayServicesUpToDate, and
                // used here only for the log line.
                int requiredVersion = Math.max(PlayVersionChecker.PLAY_SERVICES_MIN_VERSION,
                        com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
                Log.i("dpcsupport", new StringBuilder(60).append(
                        "Need to update play services. Requested version: ").append(
                        requiredVersion).toString());
                // Without the right to update Play Services, an outdated version is a terminal
                // PLAY_SERVICES_OUTDATED failure.
                if (!playServicesChecks.canUpdatePlayServices()) {
                    reportFailure(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_OUTDATED);
                    return;
                }
                reportProgress(PROGRESS_SERVICES_UPDATE_START);
                updatePlayServices();
            } else {
                reportProgress(PROGRESS_SERVICES_READY);
                Log.i("dpcsupport", "Play Services already has required version.");
                removeEnrollerAccounts();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play services not found.", e);
            reportFailure(ProvisioningCallback.ProvisioningError.PLAY_SERVICES_NOT_FOUND);
        }
    }

    /**
     * A newer Play Store can only be fetched by a device owner on API 23 or later; otherwise an
     * outdated store ends provisioning with PLAY_STORE_OUTDATED. An up-to-date store skips
     * straight to 0.4 and ensurePlayServices.
     */
    private void ensurePlayStore() {
        Log.i("dpcsupport", "Ensuring Play Store has required version.");
        try {
            if (!packageVersionChecker.isPlayStoreUpToDate()) {
                if (playServicesChecks.isDeviceOwner() && Build.VERSION.SDK_INT >= 23) {
                    reportProgress(PROGRESS_DOWNLOAD_START);
                    downloadPlayStore();
                } else {
                    reportFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_OUTDATED);
                }
            } else {
                reportProgress(PROGRESS_STORE_READY);
                Log.i("dpcsupport", "Play Store is already up to date.");
                ensurePlayServices();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play store not found.", e);
            reportFailure(ProvisioningCallback.ProvisioningError.PLAY_STORE_NOT_FOUND);
        }
    }

    /**
     * The listener maps the downloader's progress into the download range and passes the finished
     * stream to installPlayStore.
     */
    private void downloadPlayStore() {
        Log.i("dpcsupport", "Downloading Play Store.");
        new PlayStoreDownloader(context, backgroundHandler).download(
                new PlayStoreDownloader.DownloadListener() {
                    @Override
                    public void onFailure(ProvisioningCallback.ProvisioningError reason) {
                        reportFailure(reason);
                    }

                    @Override
                    public void onProgressChange(float progress) {
                        // For example, a downloader progress of 0.5 reports 0.5 * 0.2 + 0.05 =
                        // 0.15, and 1.0 reports 0.25, matching PROGRESS_DOWNLOAD_DONE.
                        reportProgress(progress * 0.2f + PROGRESS_DOWNLOAD_START);
                    }

                    @Override
                    public void onDownloadComplete(InputStream inputStream) {
                        Log.i("dpcsupport", "Play Store download complete.");
                        reportProgress(PROGRESS_DOWNLOAD_DONE);
                        installPlayStore(inputStream);
                    }
                });
    }

    /**
     * Final step. When supportWorkAccount is false, success is reported without ever reaching
     * PROGRESS_COMPLETE, so the last progress seen is 0.8. A null result from enable() means the
     * authenticator was enabled.
     */
    private void enableWorkAccountAuthenticator() {
        if (!supportWorkAccount) {
            reportSuccess();
            return;
        }
        Log.i("dpcsupport", "Enabling work account authenticator.");
        ProvisioningCallback.ProvisioningError authenticatorError =
                new WorkAccountAuthenticatorEnabler(context, adminComponent, playServicesChecks,
                        workAccountApiHelper).enable();
        if (authenticatorError == null) {
            reportProgress(PROGRESS_COMPLETE);
            reportSuccess();
        } else {
            reportFailure(authenticatorError);
        }
    }

    /**
     * Forwards with no finished guard, so each caller returns after calling it to keep the chain
     * from continuing.
     */
    private void reportFailure(final ProvisioningCallback.ProvisioningError reason) {
        callback.onFailure(reason);
    }

    /**
     * On success this reports 0.4, the same value as the up-to-date path, and then runs
     * ensurePlayServices, so the Play Services check always follows a fresh store install.
     */
    private void installPlayStore(InputStream inputStream) {
        Log.i("dpcsupport", "Installing Play Store.");
        new PlayStoreInstaller(context, adminComponent, backgroundHandler).install(inputStream,
                new ProvisioningCallback() {
                    @Override
                    public void onFailure(ProvisioningCallback.ProvisioningError statusCode) {
                        reportFailure(statusCode);
                    }

                    @Override
                    public void onSuccess() {
                        Log.i("dpcsupport", "Play Store installation complete.");
                        reportProgress(PROGRESS_STORE_READY);
                        ensurePlayServices();
                    }
                });
    }

    /**
     * Reads Settings.Global.DEVICE_PROVISIONED with a default of 0, so an unset value counts as
     * not provisioned.
     */
    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }

    /**
     * Runs only for a profile owner and is a no-op otherwise. killBackgroundProcesses relies on
     * KILL_BACKGROUND_PROCESSES, which is part of REQUIRED_PERMISSIONS.
     */
    private void killPlayStoreProcess() {
        if (!playServicesChecks.isProfileOwner()) {
            return;
        }
        Log.i("dpcsupport", "Trying to kill Play app.");
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(
                "com.android.vending");
    }

    /**
     * Non-device-owners skip removal. For a device owner, EnrollerAccountRemover must report
     * success, or provisioning stops with FAILED_TO_REMOVE_ENROLLER_ACCOUNT.
     */
    private void removeEnrollerAccounts() {
        if (!playServicesChecks.isDeviceOwner()) {
            reportProgress(PROGRESS_ACCOUNTS_CLEANED);
            enableWorkAccountAuthenticator();
            return;
        }
        Log.i("dpcsupport", "Removing enroller accounts.");
        if (new EnrollerAccountRemover(context).removeAccounts()) {
            reportProgress(PROGRESS_ACCOUNTS_CLEANED);
            enableWorkAccountAuthenticator();
        } else {
            reportFailure(ProvisioningCallback.ProvisioningError.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
        }
    }

    private void reportSuccess() {
        callback.onSuccess();
    }

    /**
     * Runs in two stages: PlayServicesUpdatePreparer first, then, only on its success,
     * PlayServicesUpdater with updateCallback, which continues the chain to
     * removeEnrollerAccounts.
     */
    private void updatePlayServices() {
        final ProvisioningCallback updateCallback =
                new ProvisioningCallback() {
                    @Override
                    public void onFailure(ProvisioningCallback.ProvisioningError statusCode) {
                        reportFailure(statusCode);
                    }

                    @Override
                    public void onProgressChange(float progress) {
                        // For example, an updater progress of 0.4 reports 0.45 + 0.4 * 0.25 =
                        // 0.55.
                        reportProgress(
                                PROGRESS_SERVICES_UPDATE_START
                                        + progress
                                                * (PROGRESS_SERVICES_READY
                                                        - PROGRESS_SERVICES_UPDATE_START));
                    }

                    @Override
                    public void onSuccess() {
                        reportProgress(PROGRESS_SERVICES_READY);
                        removeEnrollerAccounts();
                    }
                };

        PlayServicesUpdatePreparer preparer =
                new PlayServicesUpdatePreparer(context, backgroundHandler);
        preparer.prepare(new ProvisioningCallback() {
            @Override
            public void onFailure(ProvisioningCallback.ProvisioningError statusCode) {
                reportFailure(statusCode);
            }

            @Override
            public void onSuccess() {
                // Kill the Play Store before we replace the Play services.
                killPlayStoreProcess();
                Log.i("dpcsupport", "Updating Play Services.");
                new PlayServicesUpdater(context, backgroundHandler).start(updateCallback);
            }
        });
    }

    private void reportProgress(float progress) {
        callback.onProgressChange(progress);
    }

    /**
     * Queries PackageManager.hasSystemFeature for FEATURE_ARC_DEVICE_MANAGEMENT.
     */
    private boolean hasArcDeviceManagement() {
        return this.context.getPackageManager().hasSystemFeature(
                FEATURE_ARC_DEVICE_MANAGEMENT);
    }

    /**
     * Stores the callback, then tests three preconditions in order: setup finished (unless ARC),
     * manifest permissions, and the linked client library's version constant being at least
     * 11200000. The first that fails is logged and reported as FAILED_PRECONDITION. If all pass,
     * it does the Android 8.0 Chrome setup, disables enroller account sync and, for owners, system
     * installers, then starts the asynchronous chain.
     */
    @WorkerThread
    void startProvisioning(final ProvisioningCallback workingEnvironmentCallback) {
        callback = workingEnvironmentCallback;

        // This value is logged only on a failing path, because the success branch returns before
        // the log.
        String errorMessage = "";
        // Unless this is an ARC device, the SetupWizard must have finished.
        if (!hasArcDeviceManagement() && !isDeviceProvisioned()) {
            errorMessage = "SetupWizard is still running. "
                     + "Please wait for onProfileProvisioningComplete before calling";
        } else if (!new ManifestChecker(context, adminComponent, playServicesChecks)
                .hasRequiredPermissions(REQUIRED_PERMISSIONS)) {
            errorMessage = "Must have expected permissions in manifest for provisioning.";
        } else if (com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE < 11200000) {
            errorMessage = "Must have gmscore sdk version at least 11200000";
        } else {
            // Only done on Android 8.0 and when the DPC is the profile owner.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
                    && playServicesChecks.isProfileOwner()) {
                try {
                    // MATCH_UNINSTALLED_PACKAGES lets the lookup find Chrome even when it is not
                    // installed for this user, so the FLAG_INSTALLED test can decide whether to
                    // enable it.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        "com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED)
                            == 0) {
                        Log.i("dpcsupport", "Enabling Chrome");
                        devicePolicyManager.enableSystemApp(adminComponent, "com.android.chrome");
                    }
                    Log.i("dpcsupport", "Prevent uninstall of Chrome");
                    // Applied whether or not Chrome was just enabled.
                    devicePolicyManager.setUninstallBlocked(
                        adminComponent, "com.android.chrome", true);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing Chrome is only logged; provisioning carries on.
                    Log.w("dpcsupport", "Chrome not found.", e);
                }
            }

            enrollerAccountSyncHelper.disable();
            if (playServicesChecks.isProfileOwner() || playServicesChecks.isDeviceOwner()) {
                // Only profile or device owners reach this call; others skip it.
                systemInstallersDisabler.disable(Collections.emptyList());
            }
            // Starts the asynchronous chain. The return skips the failure report below.
            ensurePlayStore();
            return;
        }

        Log.e("dpcsupport", errorMessage);
        reportFailure(ProvisioningCallback.ProvisioningError.FAILED_PRECONDITION);
    }
}

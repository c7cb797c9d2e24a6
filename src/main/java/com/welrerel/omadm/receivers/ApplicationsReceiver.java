/*
 * Keeps the app's download and uninstall notification records in step with package, media and
 * self-update broadcasts. onReceive sends package additions to handleInstalledApplication, which
 * clears ApplicationInfoDB records whose file is gone or unchanged, and removals to
 * handleUninstalledApplication, which clears ApplicationtoUninstallDB records. Media eject or
 * unmount only cancels download notifications. When this app itself is replaced, it re-applies
 * activation status, stored password policy values, the scheduler, runtime permissions, lost mode,
 * the notification channel and the app-restrictions delegation. Updates of other packages only
 * refresh their permission grant state.
 */
package com.welrerel.omadm.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.device.functions.NotificationHelper;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.androidforwork.PolicyComplianceManager;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.NotifyUser;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.UninstallAppInfo;
import com.welrerel.omadm.security.SecurityCheck;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class ApplicationsReceiver extends BroadcastReceiver {
    private static final String TAG = ApplicationsReceiver.class.getSimpleName();
    /**
     * Created on the first getInstance call; because the method is synchronized on the class,
     * concurrent first calls still produce one object.
     */
    private static ApplicationsReceiver INSTANCE;

    public synchronized static ApplicationsReceiver getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ApplicationsReceiver();
        }
        return INSTANCE;
    }

    /**
     * Looks up every download record for the package. For each record it cancels the notification
     * by its stored tag and id, deletes the row and deletes the file. Records whose file changed
     * after being stored are kept with their notification. Any exception is logged, and the
     * database is closed in finally.
     */
    public static void handleInstalledApplication(Context context, String packagename) {
        // get notification manager
        NotificationManager manager = null;

        ApplicationInfoDB db = ApplicationInfoDB.open(context);
        try {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            InstallAppInfo[] matches = db.fetchApplicationInfo(packagename);

            Logger2.debug(TAG, "packagename: " + packagename, context);
            Logger2.debug(TAG, "matches: " + matches.length, context);

            for (InstallAppInfo match : matches) {
                File downloadedApplication = new File(match.file_path);
                Logger2.debug(TAG, "MATCH: " + match, context);

                // Example: a record with file_size 1000 and file_lastmodified T matches a
                // 1000-byte file modified at T, so it is cleared, while a 1200-byte file keeps its
                // record. A missing file also clears the record, and delete() then returns false.
                if (!downloadedApplication.exists() ||
                        (downloadedApplication.length() == match.file_size
                                && downloadedApplication.lastModified() == match.file_lastmodified)) {
                    Logger2.debug(TAG, "deleting notification!", context);
                    manager.cancel(match.notification_tag, match.notification_id);
                    db.delete(match._id);

                    boolean deleteFileSuccess = downloadedApplication.delete();
                    Logger2.debug(TAG, "Delete notif from DB result: "+deleteFileSuccess, context);
                } else {
                    Logger2.verbose(TAG, "Could not delete Notification in DB with ID: " + match._id, context);
                }
                Logger2.verbose(TAG, "--------------------------", context);
            }

        } catch (Exception e) {
            Logger2.info(TAG, "Exception when deleting notifications!", context);
            Logger2.error(e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Cancels and deletes every uninstall record stored for the package, with no file check. A
     * notification is cancelled only when both tag and id match the ones it was posted with.
     */
    public static void handleUninstalledApplication(Context context, String packagename) {
        // get notification manager
        NotificationManager manager = null;

        ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(context);
        try {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            UninstallAppInfo[] matches = db.fetchApplicationInfo(packagename);

            Logger2.debug(TAG, "packagename: " + packagename, context);
            Logger2.debug(TAG, "matches: " + matches.length, context);

            for (UninstallAppInfo match : matches) {
                String app = match.packageName;
                Logger2.debug(TAG, "MATCH: " + app, context);

                // Uninstall notifications are posted by OmadmReceiver under "Dpc_Notification".
                manager.cancel("Dpc_Notification", match.notification_id);
                db.delete(match._id);

            }

        } catch (Exception e) {
            Logger2.error(e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Cancels the notification of every row in ApplicationInfoDB but keeps the rows and files, so
     * showNotificationForDownloadedApplications can raise them again. With an empty table the
     * cursor is already after last once moveToFirst runs, so nothing is cancelled.
     */
    public static void removeAllNotificationsForDownloadedApplications(Context context) {
        ApplicationInfoDB db = ApplicationInfoDB.open(context);
        Cursor c = db.query(null, null, null,
                null, null, null);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {

            String[] columnNames = c.getColumnNames();
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                InstallAppInfo obj = db.fetchApplicationInfo(c, columnNames);
                manager.cancel(obj.notification_tag, obj.notification_id);

                c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    /**
     * Walks every stored download record. Records whose file still exists with the recorded size
     * and last-modified time are broadcast as downloaded with the flag true; missing or changed
     * files are skipped but their rows are kept.
     */
    public static void showNotificationForDownloadedApplications(Context context) throws IOException {
        ApplicationInfoDB db = ApplicationInfoDB.open(context);
        Cursor c = db.query(null, null, null,
                null, null, null);

        try {

            String[] columnNames = c.getColumnNames();
            c.moveToFirst();

            while (c.isAfterLast() == false) {
                InstallAppInfo queryResult = db.fetchApplicationInfo(c, columnNames);
                File downloadedApp = new File(queryResult.file_path);

                Logger2.debug(TAG, String.format("File exists: [%b]",
                        downloadedApp.exists()), context);
                Logger2.debug(TAG, String.format("Filesize: [%d] [%d]",
                        downloadedApp.length(), queryResult.file_size), context);
                Logger2.debug(TAG, String.format("File last modified: [%d] [%d]",
                        downloadedApp.lastModified(), queryResult.file_lastmodified), context);
                Logger2.debug(TAG, String.format("Filename: [%s] [%s]",
                        downloadedApp.getName(), queryResult.file_path), context);

                Logger2.debug(TAG, "matches file in db: " +
                        (downloadedApp.exists() && downloadedApp.length() == queryResult.file_size
                                && downloadedApp.lastModified() == queryResult.file_lastmodified), context);

                if (downloadedApp.exists() && downloadedApp.length() == queryResult.file_size &&
                        downloadedApp.lastModified() == queryResult.file_lastmodified) {
                    EventsBroadcaster.broadcastApplicationDownloaded(context, queryResult, true);
                }
                c.moveToNext();
            }
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
    }

    /**
     * Sends the implicit app_uninstalled action with the appName extra; only receivers registered
     * for that action get it.
     */
    public static void showUninstalledNotification(Context context, String appName) {
        Logger2.info("RicaWifi", "broadcasting app_uninstalled", context);
        Intent intent = new Intent("app_uninstalled");
        intent.putExtra("appName", appName);

        context.sendBroadcast(intent);
        Logger2.info("RicaWifi", "done broadcasting deactivation", context);
    }

    /**
     * The first if-else chain handles added, removed and media events. The replaced check further
     * down is a separate chain, so a replaced action runs only that second chain.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.info(TAG, "RECEIVED", context);
        String action = intent.getAction();
        Logger2.info(TAG, "action: " + action, context);

        SecurityCheck sc = SecurityCheck.getInstance(context);

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Logger2.info(TAG, "Received: Package Added", context);

            // Package broadcasts carry a package: URI, and dropping its eight characters leaves
            // the name, e.g. package:com.example.app gives com.example.app.
            String packagename = intent.getData().toString().substring(8);
            handleInstalledApplication(context, packagename);

            // Grant state and compliance are applied only to other apps, never when this app's own
            // package is added.
            if (!packagename.equals(context.getPackageName())) {
                ProvisioningStateUtil.setAppPermissionsGrantState(context, packagename);
                PolicyComplianceManager.onApplicationInstalled(context, packagename);
            }

            if (NotifyUser.isGPS(packagename)) {
                NotifyUser.cancelNotifUpdateGPS(context);
            }

        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            Logger2.debug(TAG, "Received: Package Removed", context);
            // An uninstall that is part of an update arrives with EXTRA_REPLACING true and is
            // skipped, so uninstall records are cleared only on a real removal.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!replacing) {
                Logger2.debug(TAG, "Replacing: " + replacing, context);
                String packagename = intent.getData().toString().substring(8);
                Logger2.debug(TAG, "App Uninstalled: " + packagename, context);
                // When sc.isSamsungSupported() is true, the uninstall records for the package are
                // left in place.
                if (!sc.isSamsungSupported()) {
                    handleUninstalledApplication(context, packagename);
                }

            }

        } else if (Intent.ACTION_MEDIA_EJECT.equals(action) ||
                Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            // Only notifications are cancelled here; the rows and files stay.
            removeAllNotificationsForDownloadedApplications(context);
        }

        // Matches MY_PACKAGE_REPLACED, or PACKAGE_REPLACED whose package is this app, i.e. any
        // update of this app.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
                (Intent.ACTION_PACKAGE_REPLACED.equals(action) && intent.getData().
                        getSchemeSpecificPart().equals(context.getPackageName()))) {

            //set it manually before doing new stuff; only an owner may, a plain admin is refused
            if (ProvisioningStateUtil.isManagedByTestDPC(context))
                new DevicePolicyManager(context).setAccountManagementDisabled("com.google.work", true);

            // Activation is switched on here only when a profile is installed, the flag is still
            // false and the stored MSISDN is non-empty; this block never switches it off.
            final ActivationPreferences prefs = new ActivationPreferences(context);
            //mark app as activated
            if (ActivationUtils.isProfileInstalled(context) && !prefs.getAppActivationStatus()
                    && !prefs.getMsisdn().equals("")) {
                prefs.setAppActivationStatus(true);
            }

            DeviceAdminController admin = new DeviceAdminController(context, DeviceAdminReceiver.class);
            // isAdminActive is called first, so the admin state is checked (and logged) even when the
            // app is not activated.
            if (admin.isAdminActive() && prefs.getAppActivationStatus()) {
                Logger2.debug(TAG, "Updating Password Policy Preferences", context);
                // Copies the policy values the platform reports for this admin into
                // PasswordPolicyPreferences, so the stored copy matches the device after the
                // update.
                android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm != null) {
                    PasswordPolicyPreferences pref = new PasswordPolicyPreferences(context);
                    pref.setPasswordMinimumLength(dpm.getPasswordMinimumLength(admin.getComponentName()));
                    pref.setPasswordQuality(dpm.getPasswordQuality(admin.getComponentName()));
                    pref.setMaximumFailedPasswordsForWipe(dpm.getMaximumFailedPasswordsForWipe(admin.getComponentName()));
                    pref.setMaximumTimeToLock(dpm.getMaximumTimeToLock(admin.getComponentName()));
                }

                final Scheduler scheduler = Scheduler.getInstance(context);
                Logger2.debug(TAG, "App update completed! Re-running scheduler...", context);
                // An existing schedule is stopped and then started again, so every self-update
                // restarts the scheduler.
                if (Scheduler.isScheduled(context)) {
                    scheduler.stopScheduler(context);

                }
                scheduler.startScheduler(context);

                //re-grant runtime permissions
                if(!ProvisioningStateUtil.isManagedByTestDPC(context)){

                    // Samsung runtime grants need Samsung support, a stored license status of 200
                    // and UserPermission.usesRuntimePermissions().
                    if (sc.isSamsungSupported() &&
                            prefs.getSamsungLicenseStatus() == 200
                            && UserPermission.usesRuntimePermissions()) {
                        BaseEnterpriseInfo.getInstance(context).grantRuntimePermissions(context.getPackageName());
                        Logger2.debug(TAG, "Samsung: All Runtime Permissions are Granted",context);
                    }

                }
                else {
                    // Owner path: permissions are re-enabled, and if lost mode was on,
                    // setLostMode(true) is called again to restore its notifications.
                    ProvisioningStateUtil.enablePermissions(context);

                    //restore LostMode notifications upon app update
                    Logger2.debug(TAG,"Restoring LostMode Notifications...",context);
                    LostModeManager lostModeManager = new LostModeManager(context);
                    if(lostModeManager.getLostMode()){
                        lostModeManager.setLostMode(true);
                    }

                }

                // Recreates the default channel from string resources, so notifications posted
                // after the update have a channel to use.
                NotificationHelper.createChannel(context,
                        context.getString(R.string.channel_default_id),
                        context.getString(R.string.channel_default_descr),
                        true);

                // Announces the trigger as accepted, passing the current installed-profile value.
                EventsBroadcaster.broadcastTriggerAccepted(context, ActivationUtils.getProfileInstalled(context));
                //add delegation on manage app restrictions
                ComponentName componentName = new ComponentName(context, DeviceAdminReceiver.class);
                // From O, Play Store gets the app-restrictions delegation scope. On N to N_MR1 it
                // becomes the restrictions managing package. Below N neither is set. Only an owner
                // may delegate; a plain admin is refused.
                if (!ProvisioningStateUtil.isManagedByTestDPC(context)) {
                    Logger2.debug(TAG, "Not an owner: no delegation to Play", context);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ArrayList<String> scopes = new ArrayList<>();
                    scopes.add(android.app.admin.DevicePolicyManager.DELEGATION_APP_RESTRICTIONS);
                    // requireNonNull makes a missing policy service throw here rather than skip
                    // the delegation silently.
                    Objects.requireNonNull((android.app.admin.DevicePolicyManager) context.getSystemService(
                            Context.DEVICE_POLICY_SERVICE)).
                            setDelegatedScopes(
                                    new ComponentName(
                                            context, DeviceAdminReceiver.class), "com.android.vending", scopes);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On N to N_MR1 the managing app is named by package; a NameNotFoundException
                    // is printed and the rest of the update work goes on.
                    try {
                        ((android.app.admin.DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).
                                setApplicationRestrictionsManagingPackage(
                                        componentName, "com.android.vending");
                        Logger2.debug(TAG, "Google play set to manage configs", context);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Logger2.debug(TAG, "NOT activated!", context);
            }

            // Runs whether or not the app is activated, for a device owner or a profile owner.
            if (ProvisioningStateUtil.isDPCDeviceOwner(context) || ProvisioningStateUtil.isProfileOwner(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ProvisioningStateUtil.setManagedOnlyAllowedAccount(context);
                }
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)
                && !intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {
            // Another app's update only refreshes its permission grant state, as the added-package
            // path does.
            String updatedPackage = intent.getData().getSchemeSpecificPart();
            Logger2.debug(TAG, "application updated: " + updatedPackage, context);
            ProvisioningStateUtil.setAppPermissionsGrantState(context, updatedPackage);
        }

    }
}

/*
 * Static helpers for activating and deactivating the device-management client. Activation is
 * decided by ActivationPreferences together with ProfileDB, where a profile counts as installed
 * when client_username is set. deactivate tears down device-owner or work-profile state, removes
 * the device admin and then calls reset, which clears preferences, profiles, session info,
 * password-policy prefs and notifications; it reschedules itself every 5 s on the main looper
 * until a pass completes without error. Other helpers map registration and bootstrap results to
 * numeric status codes, and suspendService stops a running Session and broadcasts an unenroll
 * trigger.
 */
package com.welrerel.omadm.activation;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ServiceUtils;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.RemovalCallback;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.License;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.Session;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;
import com.welrerel.omadm.db.SessionInfo;
import com.welrerel.omadm.db.SessionInfoDB;
import com.welrerel.omadm.security.SecurityCheck;
import com.welrerel.omadm.sharedprefs.PasswordPolicyPreferences;

import java.net.HttpURLConnection;

public class ActivationUtils {

    private static final String TAG = ActivationUtils.class.getSimpleName();

    /**
     * Returns HTTP_OK (200) in every case, including when License.getInstance returns null; the
     * outcome of activateLicense is not passed back.
     */
    public static int activateSamsungLicense(Context ctx, String key) {
        Logger2.debug(TAG, "ELM: Activation...", ctx);

        License l = License.getInstance(ctx);
        if(null != l) {
            l.activateLicense(key);
        }

        return HttpURLConnection.HTTP_OK;
    }

    /**
     * Each step runs in its own try block so one failure does not skip the rest, and any failure
     * sets retryAfterDelay. The profile-owner branch has no try block, so an exception there
     * reaches the caller.
     */
    public static void deactivate(Context ctx) {
        Logger2.debug(TAG, "Service Suspension Cleanup!", ctx);

        boolean retryAfterDelay = false;

        // The work-profile branch runs only when the DPC is not device owner, and is skipped when
        // the activation mode is "FMWP".
        if( ProvisioningStateUtil.isDPCDeviceOwner(ctx)) {
            Logger2.error(TAG, "Trying to remove all work accounts", ctx);
            try {
                // Only exceptions thrown by this call set the retry flag; a removal failure
                // reported to the callback is just logged.
                ActivationUtils.removeAllAndroidForWorkAccounts(ctx);
            }catch(Exception e){
                Logger2.error("Deactivation Exception", e.getMessage(), ctx);
                Logger2.error("Deactivation Exception", String.valueOf(e.getCause()), ctx);
                retryAfterDelay = true;
            }
            try {
                Logger2.debug(TAG, "Device Owner De-provisioned", ctx);
                ProvisioningStateUtil.deactivateDeviceOwner(ctx);
            }catch(Exception e){
                Logger2.error("Deactivation Exception", e.getMessage(), ctx);
                Logger2.error("Deactivation Exception", String.valueOf(e.getCause()), ctx);
                retryAfterDelay = true;
            }
        } else if(ProvisioningStateUtil.isProfileOwner(ctx)) {
            ActivationPreferences ap = new ActivationPreferences(ctx);
            if(!ap.getAppActivationMode().equals("FMWP")) {
                Logger2.debug(TAG, "Work Profile Deactivated", ctx);
                ProvisioningStateUtil.deactivateWorkProfile(ctx);
            }
        }
        try {
            Logger2.debug(TAG, "Removing admin", ctx);
            // removeDeviceAdmin returns false instead of throwing for its own errors, so both
            // outcomes count as a failure here.
            if (!removeDeviceAdmin(ctx)) {
                retryAfterDelay = true;
            }
        }catch(Exception e){
            Logger2.error("Deactivation Exception", e.getMessage(), ctx);
            Logger2.error("Deactivation Exception", String.valueOf(e.getCause()), ctx);
            retryAfterDelay = true;
        }
        try {
            Logger2.debug(TAG, "Done Removing admin", ctx);
            // reset runs even when earlier steps failed, so local data is cleared on the first
            // pass; a retry repeats it.
            reset(ctx);
        }catch(Exception e){
            Logger2.error("Deactivation Exception", e.getMessage(), ctx);
            Logger2.error("Deactivation Exception", String.valueOf(e.getCause()), ctx);
            retryAfterDelay = true;
        }

        // The retry calls the whole method again after 5000 ms, with no limit on attempts; the app
        // is launched only after a pass with no failure.
        if (retryAfterDelay) {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(() -> {
                Logger2.error(TAG, "Trying to deactivate again", ctx);
                deactivate(ctx);
            }, 5000);
        }else{
            Logger2.debug(TAG, "Launching our app", ctx);
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if(i != null) {
                // NEW_TASK is needed because ctx may be a non-Activity context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(i);
            Logger2.debug(TAG, "User is deactivated!", ctx);
        }
    }

    /**
     * Deletes the installed profile
     */
    public static boolean deleteProfileInstalled(Context ctx) {
        // ret holds only the result of the last delete tried, and is false if no profile has
        // client_username set. Every matching profile is deleted, including one whose
        // server_username is "welrerel_debug".
        boolean ret = false;

        ProfileDB pdb = ProfileDB.open(ctx);
        Profile[] profiles = pdb.fetchAllProfiles();

        for(Profile p : profiles) {
            if(p.client_username != null) {
                ret = pdb.delete(p.id);
                if(ret)
                    Logger2.debug(TAG, "Profile found and deleted!", ctx);
            }
        }

        pdb.close();

        return ret;
    }

    /**
     * Returns 200 if isAdminActive reports true now or after the request, and 505 otherwise. The
     * caller can block for up to 62 s.
     */
    public static int enableDeviceManager(Context ctx) {
        Logger2.print("Enabling device manager");

        DeviceAdminController admin =
                new DeviceAdminController(ctx, DeviceAdminReceiver.class);

        // Returns at once, without starting a thread, when the admin is already active.
        boolean adminEnabled = admin.isAdminActive();
        if (adminEnabled) {
            Logger2.print("We are already admin enabled");
            Logger2.debug("profileowner", "admin already enabled!", ctx);
            return 200;
        }

        // The thread checks again before requesting activation, since the state can change between
        // the two checks; it passes 60000 to requestAdminActivation.
        Thread runner = new Thread() {
            public void run() {
                Logger2.print("Enabling admin cuz we aren't");
                boolean ret = admin.isAdminActive();

                if(!ret) {
                    admin.requestAdminActivation(60000);
                }
            }
        };
        runner.start();

        try {
            // Waits 2000 ms longer than the value given to requestAdminActivation. If the join
            // times out or is interrupted, the thread keeps running and the status is read again
            // below anyway.
            runner.join(60000 + 2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        adminEnabled = admin.isAdminActive();
        if (adminEnabled) {
            Logger2.print("Success becoming device admin");
            return 200;
        }

        Logger2.print("Failed to become admin");
        return 505;
    }

    // Maps the FCM registration result to an activation status code.
    public static int getActivationStatusCode(int fcmRegistrationCode, boolean isFcmServiceAvailable) {
        // Worked cases: (-1, false) gives 812, (-1, true) 200, (0, any) 805, (1, any) 200, and any
        // other code such as 2 gives 812; only code -1 depends on isFcmServiceAvailable.
        switch (fcmRegistrationCode) {
            case -1:
                if(!isFcmServiceAvailable) {
                    return 812;
                }else{
                    return 200;
                }
            case 0:
                return 805;
            case 1:
                Logger2.log(TAG, "FCM successfully registered!");
                Logger2.print("FCM successfully registered!");
                return 200;
            default:
                return 812;
        }
    }

    /**
     * Both must be 1 for 200. If both are non-zero but not both 1, e.g. (2, 1), the result is 712;
     * if either is 0, e.g. (1, 0), it is 705.
     */
    public static int getBootstrapStatusCode(int bootstrapPhase, int samsungUniqe) {
        if(bootstrapPhase == 1 && samsungUniqe == 1) {
            return 200;
        }

        if(bootstrapPhase != 0 && samsungUniqe != 0) {
            return 712;
        }

        return 705;
    }

    /**
     * Gets the Profile installed from the database in the format of
     * Profile Model, if the profile doesn't exists, returns NULL.
     */
    public static Profile getProfileInstalled(Context ctx) {
        // The first profile with client_username set wins, except one whose server_username is
        // "welrerel_debug". Returns null if none qualifies.
        Profile profile = null;

        ProfileDB pdb = ProfileDB.open(ctx);
        Profile[] profiles = pdb.fetchAllProfiles();
        // The DB can be closed before the loop because fetchAllProfiles has already returned the
        // whole array.
        pdb.close();

        // Unlike isProfileInstalled, this skips the debug profile, so isProfileInstalled can be
        // true while this returns null.
        for(Profile p : profiles) {
            if(p.client_username != null) {
                if(p.server_username.equals("welrerel_debug")) {
                    continue;
                }
                return p;
            }
        }
        Logger2.debug(TAG, "Profile Not Found!", ctx);
        return profile;
    }

    /**
     * @return true when the profile and other activation data are installed
     */
    public static boolean isActivated(Context ctx) {
        // Both the stored activation status and an installed profile are required; aPrefs.print
        // only logs.
        boolean activated = false;

        ActivationPreferences aPrefs = new ActivationPreferences(ctx);
        aPrefs.print();

        if((aPrefs.getAppActivationStatus() == true) && (isProfileInstalled(ctx) == true)) {
            activated = true;
        }

        Logger2.debug(TAG, "app is activated? " + activated, ctx);

        return activated;
    }

    /**
     * @return true when the profile is installed.
     */
    public static boolean isProfileInstalled(Context ctx) {
        boolean installed = false;
        ProfileDB pdb = ProfileDB.open(ctx);
        Profile[] profiles = pdb.fetchAllProfiles();
        pdb.close();

        // Counts any profile with client_username set, including the "welrerel_debug" one.
        for(Profile p : profiles) {
            if(p.client_username != null) {
                installed = true;
                Logger2.debug(TAG, "Profile Already Installed!", ctx);

                break;
            }
        }

        if(!installed) {
            Logger2.debug(TAG, "Profile Not Found!", ctx);
        }

        return installed;
    }

    public static void removeAllAndroidForWorkAccounts(Context ctx) {
        AndroidForWorkAccountSupport dpcAccountSupport = new AndroidForWorkAccountSupport(ctx,
                new ComponentName(ctx, DeviceAdminReceiver.class));

        // The result reaches only the callback, which logs it; nothing is returned to the caller.
        dpcAccountSupport.removeAllAndroidForWorkAccounts(new RemovalCallback() {
            @Override
            public void onSuccess() {
                // All accounts were removed successfully
                Logger2.debug(TAG, "All Android for Work accounts were removed successfully", ctx);
            }

            @Override
            public void onFailure(RemovalCallback.RemovalError error) {
                // Failed to remove one or more accounts
                Logger2.error(TAG, "Could not remove Android for Work accounts: " + error.toString(), ctx);
            }
        });
    }

    /**
     * Returns true when no admin is active, true after removeAdmin succeeds, and false if any call
     * throws.
     */
    public static boolean removeDeviceAdmin(Context ctx) {
        boolean ok = false;

        try {
            DeviceAdminController admin = new DeviceAdminController(
                    ctx, DeviceAdminReceiver.class);
            boolean adminEnabled = admin.isAdminActive();
            if (!adminEnabled) {
                Logger2.debug(TAG, "Admin is not Enabled!", ctx);
                return true;
            }

            /**
             * Samsung SDK restriction to remove the Admin:
             */
            SecurityCheck inst = SecurityCheck.getInstance(ctx);
            // On devices with the vendor SDK, the admin is first marked removable; that result is
            // only logged, since ok is set to true after removeAdmin either way.
            if(inst.isSamsungSupported() && inst.hasSamsungSdkVer()) {
                BaseEnterpriseInfo bei = BaseEnterpriseInfo.getInstance(ctx);
                ok = bei.setAdminRemovable(true);
                Logger2.debug(TAG, "Remove Admin > Samsung restriction removed: " + ok, ctx);
            }
            admin.removeAdmin();
            Logger2.debug(TAG, "Admin has been removed!", ctx);
            ok = true;
        } catch(Exception e) {
            Logger2.debug(TAG, "Problem removing admin permissions!", ctx);
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Runs in this order: stop the scheduler, reset activation prefs, delete installed profiles,
     * clear session info, reset password-policy prefs, and cancel notifications.
     */
    public static void reset(Context ctx) {
        //Stopping the scheduler:
        Scheduler scheduler = Scheduler.getInstance(ctx);
        scheduler.stopScheduler(ctx);

        ActivationPreferences aPrefs = new ActivationPreferences(ctx);
        aPrefs.reset();

        // Reseting the profilesDB
        ActivationUtils.deleteProfileInstalled(ctx);

        SessionInfoDB sidb = SessionInfoDB.open(ctx);
        sidb.delete();
        sidb.close();

        // Reseting PasswordPolicy Preferences
        PasswordPolicyPreferences pPrefs = new PasswordPolicyPreferences(ctx);
        pPrefs.reset();

        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes only notifications posted by this app.
        notificationManager.cancelAll();
    }

    public static void suspendService(Context ctx) {
        ActivationPreferences aPrefs = new ActivationPreferences(ctx);
        Logger2.debug(TAG, "Admin Disabled By User!", ctx);

        // Does nothing unless the app is activated.
        if(aPrefs.getAppActivationStatus()){ // we have activated device
            final String ourClass = Session.class.getName();

            if (ServiceUtils.isServiceRunning(ctx, ourClass)) {
                Logger2.debug(TAG, "  #####   Stopping Running Session  #####", ctx);
                // stopService leads to Session.onDestroy, which clears sessionInProgress, so a
                // later trigger is not dropped as a duplicate.
                ctx.stopService(new Intent(ctx, Session.class));
            }

            Logger2.debug(TAG, " ##### Starting Unenroll Session #####", ctx);

            // The unenroll flag is stored before the broadcast; getProfileInstalled may pass null
            // if no profile qualifies.
            aPrefs.setUnenrollRequested(true);
            EventsBroadcaster.broadcastTriggerAccepted(ctx, getProfileInstalled(ctx));
        }
    }

    /**
     * This function cleans the SessionInfoDB and adds the current
     * connection date to the SessionInfoDB
     */
    public static void updateSessionInfoDB(Context ctx) {
        SessionInfoDB sidb = SessionInfoDB.open(ctx);

        // Clear the SessionInfoDB
        boolean deleted = sidb.delete();
        // The result of delete is only logged; the new row is added either way, and its returned
        // id is logged too.
        Logger2.debug(TAG, "Cleaning SessionInfoDB: " + deleted, ctx);

        // Insert the connection date:
        SessionInfo si = new SessionInfo();
        si.last_connection_date = System.currentTimeMillis();
        Long newId = sidb.add(si);
        Logger2.debug(TAG, "Adding to SessionInfoDB: " + newId, ctx);

        sidb.close();
    }
}

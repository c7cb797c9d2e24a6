/*
 * Exposes device-policy actions to other processes through an AIDL binder: onCreate builds one
 * DPCProfileBinder around the service context, and onBind hands that same binder to every client.
 * The binder lists installed applications as a text report, wipes calendar, contacts or storage
 * documents through a WipeManager, locks the screen through PasswordPolicy2, sets or clears a
 * temporary password with a reset-password token, and wipes the data of the user it runs in. Most
 * calls log whether the app is currently device owner or profile owner before acting.
 */
package com.welrerel.omadm.services;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.android.quavarel.mediastore.PasswordPolicy2;
import com.android.quavarel.mediastore.WipeManager;
import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.IDPCBinderServiceProfile;
import com.welrerel.omadm.androidforwork.ResetPasswordManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class DPCBinderServiceProfile extends Service {
    /**
     * Created in onCreate, which the platform runs before onBind, so onBind does not return null.
     */
    private Binder mBinder;

    public DPCBinderServiceProfile() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new DPCProfileBinder(this);

    }


    /**
     * AIDL stub whose methods run on binder threads when called from another process; context is
     * the owning service and is used for every policy lookup.
     */
    static class DPCProfileBinder extends IDPCBinderServiceProfile.Stub{
        private Context context;
        private DPCProfileBinder(Context caller) {
            context = caller;
        }

        /**
         * Interaction with interface
         */
        @Override
        public String getProfileApps() {
            Logger2.log("RICABIND", "In get apps as owner?" + ProvisioningStateUtil.isDPCDeviceOwner(context),context);
            Logger2.log("RICABIND", "In get apps as profile?" + ProvisioningStateUtil.isProfileOwner(context),context);

            // Builds one line per installed package id; the result is the concatenation of those
            // lines and is empty when no ids are returned.
            Applications mApps = new Applications(context);
            StringBuilder appBuilder = new StringBuilder();
            for (String appId: mApps.installed.getIds()) {
                PackageInfo info = mApps.getPackageInfo(appId);
                String appName = mApps.getAppLabel(appId);
                // A missing PackageInfo gives Version=null in the row, since String.format prints
                // a null argument as "null", and also leaves the app reported as blocked.
                String appVersion = ((info == null)? null : info.versionName);
                // Replace characters outside printable ASCII and Latin-1 letters with spaces
                for (int i=0; i < appName.length(); i++) {
                    // String.replace swaps every occurrence of the offending character and keeps
                    // the length, so the loop index stays valid; for example "Café™ Notes" becomes
                    // "Café  Notes", because é falls in the kept range while ™ does not.
                    if ( (appName.charAt(i) >= ' ' && appName.charAt(i) <= '~') ||
                            (appName.charAt(i) >= 'À' && appName.charAt(i) <= 'ü') ) {
                    } else {
                        appName = appName.replace(appName.charAt(i), ' ');
                    }
                }
                boolean systemApp = mApps.installed.isSystemApp(appId);

                boolean appEnabled = false;
                if (info != null) appEnabled = info.applicationInfo.enabled;
                com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager mDPM = null;
                // -1 marks that hidden state was not checked because the app is not device owner;
                // otherwise 1 means hidden and 0 visible.
                int afw_hidden = -1;
                if (ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                    mDPM = new com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager(context);
                }
                if (mDPM!= null){
                    afw_hidden = mDPM.isApplicationHidden(appId) ? 1 : 0;
                }
                int systemAppInt = (systemApp? 1 : 0);
                // Blocked is the inverse of the enabled flag, so a disabled app reports 1.
                int blockAppInt = (appEnabled? 0 : 1);
                // Example row:
                // id=a.b;Name=Notes;Version=2.1;System=0;Blocked=0;AfwHidden=-1;Profile=profile;
                // followed by CR LF, where the Profile field is always the literal profile.
                String row = String.format("id=%s;Name=%s;Version=%s;System=%d;Blocked=%d;AfwHidden=%d;Profile=%s;\r\n", appId, appName, appVersion, systemAppInt, blockAppInt, afw_hidden, "profile");
                appBuilder.append(row);
            }
            return appBuilder.toString();
        }

        @Override
        public boolean wipeMMCDocuments() {

            // Each wipe call builds a new controller and WipeManager and returns that manager's
            // boolean result unchanged to the caller.
            return new DeviceAdminController(context).createInstance(WipeManager.class).wipeMMCDocuments();
        }

        @Override
        public boolean wipeCalendar() {
            Logger2.log("RICABIND", "In wipe calendar as owner?" + ProvisioningStateUtil.isDPCDeviceOwner(context),context);
            Logger2.log("RICABIND", "In wipe calendar as profile?" + ProvisioningStateUtil.isProfileOwner(context),context);
            return new DeviceAdminController(context).createInstance(WipeManager.class).wipeCalendar();
        }

        @Override
        public boolean wipeContacts() {
            Logger2.log("RICABIND", "In wipe contacts as owner?" + ProvisioningStateUtil.isDPCDeviceOwner(context),context);
            Logger2.log("RICABIND", "In wipe contacts as profile?" + ProvisioningStateUtil.isProfileOwner(context),context);
            return new DeviceAdminController(context).createInstance(WipeManager.class).wipeContacts();
        }

        @Override
        public void deleteProfile() {

            Logger2.log("RICABIND", "In delete profile as owner?" + ProvisioningStateUtil.isDPCDeviceOwner(context),context);
            Logger2.log("RICABIND", "In delete profile as profile?" + ProvisioningStateUtil.isProfileOwner(context),context);
            // wipeData with no flags erases the data of the user the caller runs in; inside a
            // managed profile the platform removes that profile.
            DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.wipeData(0);

        }

        @Override
        public void lockNow() {
            Logger2.log("RICABIND", "In lock now as owner?" + ProvisioningStateUtil.isDPCDeviceOwner(context),context);
            Logger2.log("RICABIND", "In lock now as profile?" + ProvisioningStateUtil.isProfileOwner(context),context);
            Logger2.log("RICABIND", "called locknow", context);
            // The lock goes through a controller bound to DeviceAdminReceiver, unlike the wipe
            // calls, which build the controller from the context alone.
            DeviceAdminController controller = new DeviceAdminController(context, DeviceAdminReceiver.class);
            PasswordPolicy2 lockUtils = controller.createInstance(PasswordPolicy2.class);
            lockUtils.lockNow();

        }

        /**
         * Returns 200 when the password change succeeded and the screen was locked, 220 when a
         * lock request failed but the screen was locked anyway, and 500 on Android below O, with a
         * null token, or when an unlock failed.
         */
        @Override
        public int lockWithCode(String pass, String token, boolean lock) {
            Logger2.log("RICABIND", "In lock with code as owner?" + ProvisioningStateUtil.isDPCDeviceOwner(context),context);
            Logger2.log("RICABIND", "In lock with code as profile?" + ProvisioningStateUtil.isProfileOwner(context),context);
            Logger2.log("RICABIND", "called lockwithcode", context);
            DeviceAdminController controller = new DeviceAdminController(context, DeviceAdminReceiver.class);
            boolean lockSuccessful = false;
            PasswordPolicy2 lockUtils = controller.createInstance(PasswordPolicy2.class);
            Logger2.log("RICABIND", "made lock object", context);

            /*
                Locking with secret only possible in Android O or more
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger2.log("RICABIND", "we are O or more", context);
                ResetPasswordManager resetManager = new ResetPasswordManager(context);
                Logger2.log("RICABIND", "made reste manageer", context);
                /*
                    Also only possible if provisioning token is not null
                 */
                if (token != null) {
                    if (lock) {
                        /*
                            Handling lock request
                         */
                        Logger2.log("RICABIND", "locking", context);
                        // With lock true, pass becomes a temporary password authorised by the
                        // decoded token; for example lockWithCode("1234", t, true) returns 200 if
                        // that reset succeeds.
                        lockSuccessful = lockUtils.resetPasswordTemporarily(pass,
                                resetManager.decodeToken(token));

                    } else {
                        /*
                            Handling unlock request
                         */
                        Logger2.log("RICABIND", "unlocking", context);

                        // A successful clear still reaches lockNow below before returning 200, so
                        // the screen locks with no password set; a failed clear falls through to
                        // 500 without locking.
                        lockSuccessful = lockUtils.clearPassword(resetManager.decodeToken(token));
                    }
                    /*
                        Return status code 200 if lock method was successfull
                     */
                    if (lockSuccessful) {
                        Logger2.log("RICABIND", "success, locknow", context);

                        lockUtils.lockNow();
                        return 200;
                    } else {
                        Logger2.log("RICABIND", "not success, locknow", context);

                        /*
                            Lock anyway and return status code 220 for a lock request;
                            otherwise fall through to status code 500
                         */
                        if (lock) {
                            Logger2.log("RICABIND", "we lock anws", context);

                            lockUtils.lockNow();
                            return 220;
                        }
                    }
                }
            }
            // Reached when the SDK is below O, the token is null, or an unlock attempt failed;
            // nothing was locked on these paths.
            return 500;
        }



    }
}

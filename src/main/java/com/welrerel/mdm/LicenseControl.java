/*
 * Starts license activation through the legacy EnterpriseLicenseManager and blocks the calling
 * thread until a LICENSE_STATUS broadcast arrives or a minute passes. A short-lived receiver
 * writes the reported code into ActivationPreferences and wakes the waiting thread through a
 * shared lock object. The static isElmSupported decides from an SDK version name whether this
 * activation path applies; EnterpriseInfo calls it.
 */
package com.welrerel.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.License;
import com.samsung.android.knox.license.EnterpriseLicenseManager;

public class LicenseControl extends License{

    private EnterpriseLicenseManager mLicenseMgr;
    /**
     * Replaced on every activateLicense call; the receiver synchronizes on whatever object the
     * field holds when the broadcast arrives.
     */
    private Object lock;
    private Context context;
    public static final String TAG = "LicenseControl";

    protected LicenseControl(Context context){
        this.context = context;
        this.mLicenseMgr = EnterpriseLicenseManager.getInstance(context);
    }
    /**
     * True only on API 17 or higher when the name is not empty and is none of the listed version-2
     * and version-3 names. For example, "ENTERPRISE_SDK_VERSION_2_1" gives false. A null argument
     * throws at equals.
     */
    public static boolean isElmSupported(String rawLicenseKey){

        Logger2.logDebug("LicenseRica", "LicenseControl, is elm supported? " + (Build.VERSION.SDK_INT >= 17) + rawLicenseKey);

        boolean elmSupport = Build.VERSION.SDK_INT >= 17 &&!rawLicenseKey.equals("") &&
                !rawLicenseKey.equals("ENTERPRISE_SDK_VERSION_2") &&
                !rawLicenseKey.startsWith("ENTERPRISE_SDK_VERSION_2_")&&
                !rawLicenseKey.equals("ENTERPRISE_SDK_VERSION_3");


                Logger2.logDebug("LicenseRica", "Elm is: " + elmSupport);

        return elmSupport;
    }

    @Override
    public boolean activateLicense(String licenseKey) {

        this.lock= new Object();
        // Registering and activating while holding the monitor keeps the receiver's synchronized
        // block from reaching notify before wait has released the monitor.
        synchronized(this.lock) {

            IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.LICENSE_STATUS");
            BroadcastReceiver br = new LicenseStatusReceiver();

            context.registerReceiver(br, filter);

            this.mLicenseMgr.activateLicense(licenseKey);

            // Wait up to a minute for the license status broadcast
            try {
                // Returns after notify, the timeout or an interrupt; the outcome is kept only in
                // preferences, and the method returns true in each case.
                this.lock.wait(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }

    }

    class LicenseStatusReceiver extends BroadcastReceiver {


        LicenseStatusReceiver(){}

        @Override
        public void onReceive(Context context, Intent intent){
            synchronized(LicenseControl.this.lock) {

                Bundle extras = intent.getExtras();
                String status = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");

                int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");

                ActivationPreferences prefs = new ActivationPreferences(context);
                Logger2.log(LicenseControl.TAG, "ELM Status: " + status + ", Error Code: " + errorCode, context);

                // A positive error code is stored as it is, anything else as 200: 201 stores 201,
                // and 0 stores 200.
                if (errorCode > 0) {
                    prefs.setSamsungLicenseStatus(errorCode);
                } else {
                    prefs.setSamsungLicenseStatus(200);
                }


                LicenseControl.this.lock.notify();
                // Unregistering after notify means each receiver handles a single status
                // broadcast.
                context.unregisterReceiver(this);


            }
        }
    }
}

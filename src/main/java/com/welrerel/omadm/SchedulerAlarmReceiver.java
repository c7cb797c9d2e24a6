/*
 * Gates the scheduled session trigger on connectivity. It returns without broadcasting when there
 * is no active network, or when the active network is not Wi-Fi and the phone is roaming.
 * Otherwise it first reports an expired managed account when the device is managed by TestDPC with
 * the expired flag set, then broadcasts an accepted trigger with the installed profile.
 */
package com.welrerel.omadm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

/*
This class triggers an Omadm session when the scheduler alarm fires
 */
public class SchedulerAlarmReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = SchedulerAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null) {
            Logger2.d(TAG, "NO ACTIVE NETWORK", context);
            return;
        }
        int result = info.getType();
        boolean wifi = (result == ConnectivityManager.TYPE_WIFI);
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        boolean roaming = telephonyManager.isNetworkRoaming();
        // Roaming blocks only non-Wi-Fi networks, so Wi-Fi while roaming still triggers, and so
        // does a mobile network at home.
        if ((!wifi) && roaming) {
            return;
        }

        ActivationPreferences activationPreferences = new ActivationPreferences(context);

        if(ProvisioningStateUtil.isManagedByTestDPC(context) && activationPreferences.getAfwAccntExpired())
            EventsBroadcaster.broadcastManagedAccountExpired(context);

        Logger2.f(TAG, "Scheduler is on: triggering a session", context);
        EventsBroadcaster.broadcastTriggerAccepted(context, ActivationUtils.getProfileInstalled(context));
    }

}

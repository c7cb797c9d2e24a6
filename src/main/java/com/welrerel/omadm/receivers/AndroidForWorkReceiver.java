/*
 * Handles a broadcast about an expired managed account. It acts only when the app is activated and
 * ProvisioningStateUtil.isManagedByTestDPC holds. It then stores the expiry flag and the account
 * name in ActivationPreferences and announces the expiry through EventsBroadcaster.
 */
package com.welrerel.omadm.receivers;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class AndroidForWorkReceiver extends BroadcastReceiver
{

    private static final String TAG = AndroidForWorkReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Both guards return before the intent is read, so on an unactivated or unmanaged device
        // the preferences stay as they were.
        if (!ActivationUtils.isActivated(context)) {
            Logger2.info(TAG, "Managed account expired, User not activated, ignoring broadcast!", context);
            return;
        }
        if (!ProvisioningStateUtil.isManagedByTestDPC(context) )
        {
            Logger2.info(TAG, "DPC not a DO or PO, ignoring broadcast!", context);
            return;
        }

        String action = intent.getAction();
        Logger2.debug(TAG, "Action received: " + action, context);

        try
        {
            // The flag and name are written before the broadcast so that listeners reading
            // ActivationPreferences already see them. If the "account" extra is absent,
            // account.name throws, the catch prints the trace, and nothing is stored.
            Account account = intent.getParcelableExtra("account");
            Logger2.debug(TAG, "Managed account expired > name: " + account.name
                    + ", type: " + account.type, context);

            ActivationPreferences prefs = new ActivationPreferences(context);
            prefs.setAfwAccntExpired(true);
            prefs.setAfwExpiredAccountName(account.name);

            EventsBroadcaster.broadcastManagedAccountExpired(context);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}

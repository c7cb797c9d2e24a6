/*
 * Recovers from an expired managed work account in the background. processExpiry asks the server
 * for a replacement token using the stored expired account name and branches on the reply. Known
 * codes are logged, one of them removes device ownership, and any other reply is treated as a new
 * token and handed to the DPC support library. A callback then records the outcome in result and
 * wakes the background thread, which waits up to WAIT_SEC seconds.
 */
package com.welrerel.mobileit.work;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;

import com.android.quavarel.util.Logger2;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.NetworkOperations;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class ManagedAccountExpiredTask extends AsyncTask<Void, String, Integer> {

    private static final String TAG = "HandleAccountExpiryTask";

    private static final int WAIT_SEC = 60;

    private Context context;
    private int result = -1;
    private Object afwAccountAddLock;
    private ActivationPreferences activationPrefs;

    public ManagedAccountExpiredTask(Context context) {
        this.context = context;
        activationPrefs = new ActivationPreferences(context);
    }

    /**
     * Server replies are compared as strings against these values; any reply not listed here is
     * taken to be a token.
     */
    interface ManagedAccountREAUTH {
        String ACCOUNT_EXPIRED = "490";
        String SERVER_REQUEST_FAILED = "404";
        String _ERROR_CONN = "402";
    }

    /**
     * Returns 1 whatever the outcome; the account result stays in the result field.
     */
    @Override
    protected Integer doInBackground(Void... unused) {
        processExpiry();
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    private void processExpiry() {
        String msisdn = activationPrefs.getMsisdn();
        String oldAccountName = activationPrefs.getAfwExpiredAccountName();
        // Nothing is sent unless the app is managed by the DPC and both the msisdn and the expired
        // account name are non-empty.
        if(ProvisioningStateUtil.isManagedByTestDPC(context) && !msisdn.equals("") && !oldAccountName.equals("")) {
            NetworkOperations networkOperations = new NetworkOperations(context);
            String newToken = networkOperations.getResponseHttpsWithData("afw_account_expired", "afw_account_name=" + oldAccountName);
            Logger2.debug(TAG,"Managed account expired, server returned: " + newToken, context);
            switch(newToken) {
                case ManagedAccountREAUTH._ERROR_CONN:
                    Logger2.log(TAG,"Connection failed to retrieve new token", context);
                    break;
                // A 490 reply drops device ownership and resets the stored owner state instead of
                // re-adding an account.
                case ManagedAccountREAUTH.ACCOUNT_EXPIRED:
                    Logger2.log(TAG,"Managed account deleted by administrator. Clearing device owner...", context);
                    ProvisioningStateUtil.deactivateDeviceOwner(context);
                    activationPrefs.resetDeviceOwner();
                    break;
                case ManagedAccountREAUTH.SERVER_REQUEST_FAILED:
                    Logger2.log(TAG,"Server failure!", context);
                    break;
                default:
                    Logger2.debug(TAG,"Managed account expired, received new token", context);
                    // The lock is created before the add call so the callback can synchronize on
                    // it; the result check skips the wait when the callback already answered, and
                    // WAIT_SEC * 1000 gives a 60000 ms limit.
                    afwAccountAddLock = new Object();
                    AndroidForWorkAccountSupport dpcAccountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
                    Logger2.debug(TAG,"afw: Adding new token...", context);
                    WorkAccountAddedCallback workAccountClient = new MyWorkAccountAddedCallback();
                    dpcAccountSupport.addAndroidForWorkAccount(newToken, workAccountClient);
                    if(result == -1) {
                        synchronized(afwAccountAddLock) {
                            try {
                                afwAccountAddLock.wait(WAIT_SEC * 1000);
                            }catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

            }
        }
    }

    /**
     * On success, clears the expired flag and the stored account name so a later run finds nothing
     * to recover, and sets result to 1; failure sets 0 and leaves them in place for another
     * attempt.
     */
    private class MyWorkAccountAddedCallback extends WorkAccountAddedCallback {
        @Override
        public void onAccountReady(Account account, String s) {
            Logger2.debug(TAG, "afw: AFW Account successfully added and ready!", context);
            activationPrefs.setAfwAccntExpired(false);
            activationPrefs.setAfwExpiredAccountName("");
            result = 1;
            synchronized (afwAccountAddLock) {
                afwAccountAddLock.notify();
            }
        }

        @Override
        public void onFailure(WorkAccountAddedCallback.Error accountAddError) {
            Logger2.log(TAG, "afw: Failed to add AFW Account", context);
            result = 0;
            synchronized (afwAccountAddLock) {
                afwAccountAddLock.notify();
            }
        }
    }

}

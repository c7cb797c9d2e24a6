/*
 * Adds a managed Google work account to the device in the background and reports the outcome to
 * the server. doInBackground first has the DPC support library check the working environment and
 * blocks on a lock until a callback fires or a timeout passes. If that check does not succeed, it
 * retries once with a longer wait, and only on success does it ask the library to add the account
 * with the given token, blocking again until that callback answers. The callbacks write result
 * fields that the background thread reads after waking, the final status is sent to the server,
 * and onPreExecute and onPostExecute record progress and the final code in default shared
 * preferences under TAG.
 */
package com.welrerel.mobileit.work;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.quavarel.util.Logger2;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.activation.NetworkOperations;
import com.welrerel.omadm.androidforwork.utils.NotifyUser;

public class ActivateLegacyDeviceTask extends AsyncTask<Void, String, Integer> {

    private static final String TAG = "AddManagedAccountTask";

    /**
     * Only IN_PROGRESS is written, by onPreExecute; onPostExecute later overwrites that preference
     * with the final status code.
     */
    private static final int NOT_STARTED = 0;
    private static final int IN_PROGRESS = 1;
    private static final int COMPLETED = 2;
    private static final int FAILED = 3;

    /**
     * Callback result fields hold CALLBACK_PENDING until a callback answers, CALLBACK_COMPLETE on
     * success, or the error code from ActivationError.getCode on failure.
     */
    private static final int CALLBACK_COMPLETE = 1;
    private static final int CALLBACK_PENDING = -1;

    private SharedPreferences.Editor editor;
    private Context context;
    private String token;
    private AndroidForWorkAccountSupport androidForWorkAccountSupport;
    private Object updatesLock;
    private ActivationPreferences activationPrefs;
    private Object addAccountLock;

    /**
     * Both result fields start as pending so the waits in doInBackground block until a callback
     * changes them; the library helper and the locks are created later, in doInBackground.
     */
    public ActivateLegacyDeviceTask(Context context, String token) {
        this.context = context;
        updatesResult = CALLBACK_PENDING;
        addAccountResult = CALLBACK_PENDING;
        this.token = token;
        activationPrefs = new ActivationPreferences(context);
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Logger2.log(TAG, "Init new task to add a Managed Account", context);
    }

    /**
     * Maps the environment check result to a status: pending gives 449, complete gives 200, and a
     * failure passes its error code through unchanged.
     */
    private int getUpdatesResult() {
        if (updatesResult == CALLBACK_PENDING) {
            return 449;
        } else if (updatesResult == CALLBACK_COMPLETE) {
            return 200;
        }
        return updatesResult;
    }

    private int updatesResult;
    private int addAccountResult;

    /**
     * Logs the stored status: 0 if nothing was ever stored, 1 while in progress, or the last
     * result code.
     */
    public static void printStatus(Context context) {
        Logger2.log(TAG, "TASK: " + PreferenceManager.getDefaultSharedPreferences(context).getInt(TAG, 0), context);
    }

    /**
     * Starts the asynchronous environment check; both callbacks set updatesResult before notifying
     * updatesLock, so the waiting thread sees the result once woken, and the null check skips
     * notify when no lock exists yet.
     */
    public void callForEnvUpdates() {
        WorkingEnvironmentCallback provisioningCompleteCallback = new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                Logger2.debug(TAG, "afw: AFW accounts supported!", context);
                updatesResult = CALLBACK_COMPLETE;
                if (updatesLock != null) {
                    synchronized (updatesLock) {
                        updatesLock.notify();
                    }
                }
                activationPrefs.setAfwEnvSupported(true);
            }

            @Override
            public void onFailure(WorkingEnvironmentCallback.Error provisioningError) {
                Logger2.log(TAG, "afw: AFW accounts not supported!", context);
                updatesResult = ActivationError.getCode(provisioningError);
                if (updatesLock != null) {
                    synchronized (updatesLock) {
                        updatesLock.notify();
                    }
                }
                activationPrefs.setAfwEnvSupported(false);
            }
        };
        androidForWorkAccountSupport.ensureWorkingEnvironment(provisioningCompleteCallback);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Logger2.debug(TAG, "Starting downloads!", context);
        androidForWorkAccountSupport = new AndroidForWorkAccountSupport(context, new ComponentName(context, DeviceAdminReceiver.class));
        updatesLock = new Object();
        callForEnvUpdates();
        // Skips waiting when the callback already answered during the call; otherwise waits up to
        // 300000 ms, and a notify from either callback ends the wait early.
        if(updatesResult == CALLBACK_PENDING) {
            synchronized(updatesLock) {
                try {
                    updatesLock.wait(300000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger2.log(TAG, "afw: ensure working environment ended!!", context);
        int status;
        if (updatesResult == CALLBACK_COMPLETE) {
            status = 200;
        } else {
            Logger2.debug(TAG, "could not verify environment supports managed accounts, retry...", context);
            // A fresh lock and a reset result let the retry's callbacks wake this second wait,
            // which allows up to 600000 ms.
            updatesLock = new Object();
            updatesResult = CALLBACK_PENDING;
            callForEnvUpdates();
            if(updatesResult == CALLBACK_PENDING) {
                synchronized(updatesLock) {
                    try {
                        updatesLock.wait(600000L);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            status = getUpdatesResult();
            Logger2.log(TAG, "EnsureWorkingEnvironment Result: " + status, context);
            // Any non-200 result, including 449 when the retry timed out, is reported and ends the
            // task before an account is added.
            if(status != 200) {
                sendResultToServer(status);
                return status;
            }
        }
        // The lock must exist before addAndroidForWorkAccount is called so the callback has an
        // object to synchronize on; this wait has no timeout.
        addAccountLock = new Object();
        Logger2.debug(TAG, "Environment ready! trying to add the managed account...", context);
        WorkAccountAddedCallback workAccountClient = new MyWorkAccountAddedCallback();
        androidForWorkAccountSupport.addAndroidForWorkAccount(token, workAccountClient);
        synchronized(addAccountLock) {
            if(addAccountResult == CALLBACK_PENDING) {
                try {
                    addAccountLock.wait();
                }catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Still pending here means the wait ended without a callback answer, which yields 479;
        // success also shows the notification for opening the Play Store.
        if(addAccountResult == CALLBACK_PENDING) {
            status = 479;
        } else if(addAccountResult == CALLBACK_COMPLETE) {
            status = 200;
            NotifyUser.showNotifOpenPlayStore(context);
        } else {
            status = addAccountResult;
        }
        sendResultToServer(status);
        return status;
    }

    @Override
    protected void onCancelled() {
        Logger2.log(TAG, "Cancelled!", context);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        Logger2.log(TAG, "Completed with Result Code: " + integer, context);
        editor.putInt(TAG, integer);
        editor.commit();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        editor.putInt(TAG, IN_PROGRESS);
        editor.commit();
        Logger2.log(TAG, "Pre-execute", context);
        printStatus(context);
    }

    /**
     * Posts the status as the payload, for example status=200, with the command
     * afw_legacy_play_status, and logs the reply.
     */
    public void sendResultToServer(int status) {
        String command = "afw_legacy_play_status", payload = "status=" + String.valueOf(status);
        NetworkOperations networkOperations = new NetworkOperations(context);
        String result = networkOperations.getResponseHttpsWithData(command, payload);
        Logger2.log(TAG, "Connection to Server: " + result, context);
        // Perform one extra retry if the connection failed
        if (result.equals("402")) {
            Logger2.log(TAG, "Result after second retry: " + networkOperations.getResponseHttpsWithData(command, payload), context);
        }
    }

    /**
     * Sets addAccountResult before notifying addAccountLock so doInBackground reads the final
     * value after waking; only success records the account as added in activation preferences.
     */
    private class MyWorkAccountAddedCallback extends WorkAccountAddedCallback {
        @Override
        public void onAccountReady(Account account, String s) {
            Logger2.debug(TAG, "afw: AFW Account successfully added and ready!", context);
            addAccountResult = CALLBACK_COMPLETE;
            activationPrefs.setAfwAccntAdded(true);
            synchronized (addAccountLock) {
                addAccountLock.notify();
            }
        }

        @Override
        public void onFailure(WorkAccountAddedCallback.Error accountAddError) {
            Logger2.log(TAG, "afw: Failed to add AFW Account", context);
            addAccountResult = ActivationError.getCode(accountAddError);
            synchronized (addAccountLock) {
                addAccountLock.notify();
            }
        }
    }

}

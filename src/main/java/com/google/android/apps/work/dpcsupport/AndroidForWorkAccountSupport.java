package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

/**
 * Public face of the support library for a device or profile owner: makes Play Store and Play
 * Services ready, adds the managed Google account from a token, and removes such accounts.
 * Each call runs on a thread of its own, which reports to the callback and then ends.
 */
public class AndroidForWorkAccountSupport {

    /** Time allowed for an added account to show in AccountManager. */
    static final long ACCOUNT_READY_TIMEOUT_MS = 30 * 1000;

    private final Context context;
    private final ComponentName adminComponent;

    public AndroidForWorkAccountSupport(Context context, ComponentName adminComponent) {
        this.context = context.getApplicationContext();
        this.adminComponent = adminComponent;
    }

    /**
     * Installs or updates Play Store and Play Services as needed and enables the work account
     * authenticator. Errors are the provisioning errors under the same names.
     */
    public void ensureWorkingEnvironment(final WorkingEnvironmentCallback callback) {
        final HandlerThread thread = startThread("ensureWorkingEnvironment");
        final Handler handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new DeviceProvisioner(context, adminComponent, handler, true).startProvisioning(
                        new ProvisioningCallback() {
                            @Override
                            public void onFailure(ProvisioningError error) {
                                thread.quitSafely();
                                callback.onFailure(WorkingEnvironmentCallback.Error.valueOf(error.name()));
                            }

                            @Override
                            public void onProgressChange(float progress) {
                                callback.onProgressChange(progress);
                            }

                            @Override
                            public void onSuccess() {
                                thread.quitSafely();
                                callback.onSuccess();
                            }
                        });
            }
        });
    }

    /**
     * Adds the managed Google account that the token stands for. Needs a device or profile owner
     * and an up-to-date Play Services (ensureWorkingEnvironment first).
     */
    public void addAndroidForWorkAccount(final String token, final WorkAccountAddedCallback callback) {
        final HandlerThread thread = startThread("addAndroidForWorkAccount");
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    addAccount(token, callback);
                } finally {
                    thread.quitSafely();
                }
            }
        });
    }

    /**
     * Removes every account of type com.google.work.
     */
    public void removeAllAndroidForWorkAccounts(final RemovalCallback callback) {
        final HandlerThread thread = startThread("removeAllAndroidForWorkAccounts");
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    new WorkAccountRemover(context).removeWorkAccounts(callback);
                } finally {
                    thread.quitSafely();
                }
            }
        });
    }

    private void addAccount(String token, WorkAccountAddedCallback callback) {
        if (TextUtils.isEmpty(token)) {
            Log.e("dpcsupport", "Empty token, no account added.");
            callback.onFailure(WorkAccountAddedCallback.Error.EMPTY_TOKEN);
            return;
        }
        boolean upToDate;
        try {
            upToDate = new PlayVersionChecker(context).isPlayServicesUpToDate();
        } catch (PackageManager.NameNotFoundException e) {
            upToDate = false;
        }
        if (!upToDate || !new DeviceOwnerChecker(context).isDeviceOrProfileOwner()) {
            Log.e("dpcsupport", "Must be device or profile owner with Play Services up to date. "
                    + "Call ensureWorkingEnvironment before adding an account.");
            callback.onFailure(WorkAccountAddedCallback.Error.FAILED_PRECONDITION);
            return;
        }
        Account account;
        try {
            account = new WorkAccountApiHelper(context).addAccount(token);
        } catch (Exception e) {
            Log.e("dpcsupport", "Exception adding the work account.", e);
            callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
            return;
        }
        long deadline = SystemClock.uptimeMillis() + ACCOUNT_READY_TIMEOUT_MS;
        AccountManager accountManager = AccountManager.get(context);
        while (!Arrays.asList(accountManager.getAccountsByType(account.type)).contains(account)) {
            if (SystemClock.uptimeMillis() > deadline) {
                Log.e("dpcsupport", "Added work account never became available.");
                callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
                return;
            }
            SystemClock.sleep(1000);
        }
        Log.i("dpcsupport", "Work account ready.");
        callback.onAccountReady(account, token);
    }

    private static HandlerThread startThread(String name) {
        HandlerThread thread = new HandlerThread("dpcsupport-" + name);
        thread.start();
        return thread;
    }
}

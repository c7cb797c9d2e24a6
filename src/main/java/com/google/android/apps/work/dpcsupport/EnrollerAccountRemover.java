package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.WorkerThread;

import java.util.concurrent.TimeUnit;

/**
 * Removes the Google accounts that were on the device before it became managed (the
 * enroller's). Blocking.
 */
class EnrollerAccountRemover {

    private final Context context;

    EnrollerAccountRemover(Context context) {
        this.context = context;
    }

    /**
     * True when every such account is gone; each failure is logged and the rest still tried.
     */
    @WorkerThread
    boolean removeAccounts() {
        AccountManager accountManager = AccountManager.get(context);
        boolean removedAll = true;
        for (Account account : accountManager.getAccountsByType(EnrollerAccountSyncHelper.GOOGLE_ACCOUNT_TYPE)) {
            try {
                removedAll &= accountManager.removeAccount(account, null, null, null)
                        .getResult(WorkAccountApiHelper.TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
            } catch (Exception e) {
                Log.e("dpcsupport", "Failed to remove enroller account.", e);
                removedAll = false;
            }
        }
        return removedAll;
    }
}

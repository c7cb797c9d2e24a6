package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

/**
 * Stops the automatic sync of the Google accounts already on the device (the enroller's), so
 * that they don't sync while the device becomes managed. Needs WRITE_SYNC_SETTINGS.
 */
class EnrollerAccountSyncHelper {

    static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context context;

    EnrollerAccountSyncHelper(Context context) {
        this.context = context;
    }

    void disable() {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            for (SyncAdapterType syncAdapter : ContentResolver.getSyncAdapterTypes()) {
                if (account.type.equals(syncAdapter.accountType)) {
                    ContentResolver.setSyncAutomatically(account, syncAdapter.authority, false);
                }
            }
            Log.i("dpcsupport", "Sync disabled for enroller account.");
        }
    }
}

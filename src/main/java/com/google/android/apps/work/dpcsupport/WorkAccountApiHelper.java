package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocking calls to Play Services' work-account API. None may run on the main thread.
 */
class WorkAccountApiHelper {

    static final long TIMEOUT_SECONDS = 60;

    private final Context context;

    WorkAccountApiHelper(Context context) {
        this.context = context;
    }

    @WorkerThread
    Account addAccount(String token)
            throws ExecutionException, InterruptedException, TimeoutException {
        return Tasks.await(client().addWorkAccount(token), TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * False, after logging, when the account could not be removed.
     */
    @WorkerThread
    boolean removeAccount(Account account) {
        try {
            Tasks.await(client().removeWorkAccount(account), TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return true;
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.e("dpcsupport", "Failed to remove account " + account.name, e);
            return false;
        }
    }

    @WorkerThread
    void setAuthenticatorEnabled(boolean enabled)
            throws ExecutionException, InterruptedException, TimeoutException {
        Tasks.await(client().setWorkAuthenticatorEnabled(enabled), TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private WorkAccountClient client() {
        return WorkAccount.getClient(context);
    }
}

// Stand-in for Google Play services' work-account client (play-services-auth-base), called
// members only. It stands for the Google account service: it adds and removes accounts of type
// com.google.work through AccountManager from the token it is given, and keeps the state of the
// work authenticator, which a device-policy app enables before adding an account.
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public class WorkAccountClient {

    static final String WORK_ACCOUNT_TYPE = "com.google.work";
    private static final String PREFS = "com.google.android.gms.auth.account.WorkAccount";
    private static final String KEY_AUTHENTICATOR_ENABLED = "work_authenticator_enabled";

    private final Context context;

    WorkAccountClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Account> addWorkAccount(String token) {
        if (TextUtils.isEmpty(token)) {
            return Tasks.forException(new IllegalArgumentException("Empty token"));
        }
        if (!prefs().getBoolean(KEY_AUTHENTICATOR_ENABLED, false)) {
            return Tasks.forException(new IllegalStateException("Work authenticator is disabled"));
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String[] disabled = dpm.getAccountTypesWithManagementDisabled();
        if (disabled != null && Arrays.asList(disabled).contains(WORK_ACCOUNT_TYPE)) {
            return Tasks.forException(new SecurityException("Management of " + WORK_ACCOUNT_TYPE + " is disabled"));
        }
        Account account = new Account(token, WORK_ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        if (!accountManager.addAccountExplicitly(account, null, null)
                && !Arrays.asList(accountManager.getAccountsByType(WORK_ACCOUNT_TYPE)).contains(account)) {
            return Tasks.forException(new IllegalStateException("Account not added"));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> removeWorkAccount(Account account) {
        if (!AccountManager.get(context).removeAccountExplicitly(account)) {
            return Tasks.forException(new IllegalStateException("Account not removed: " + account.name));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setWorkAuthenticatorEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_AUTHENTICATOR_ENABLED, enabled).commit();
        return Tasks.forResult(null);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

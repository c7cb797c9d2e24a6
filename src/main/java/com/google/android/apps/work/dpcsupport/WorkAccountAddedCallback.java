package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

/**
 * Result of {@link AndroidForWorkAccountSupport#addAndroidForWorkAccount}: exactly one of the two
 * methods is called.
 */
public abstract class WorkAccountAddedCallback {
    /**
     * The added managed account, once AccountManager lists it, and the token it was added with.
     */
    public abstract void onAccountReady(Account account, String token);

    public abstract void onFailure(Error error);

    public enum Error {
        EMPTY_TOKEN, EXCEPTION_ADDING_ACCOUNT, FAILED_PRECONDITION
    }
}

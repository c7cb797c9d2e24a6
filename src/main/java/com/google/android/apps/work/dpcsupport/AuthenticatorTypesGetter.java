package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The account types of every authenticator installed on the device.
 */
class AuthenticatorTypesGetter {

    Iterable<String> getAuthenticatorTypes(Context context) {
        List<String> types = new ArrayList<>();
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            types.add(description.type);
        }
        return types;
    }
}

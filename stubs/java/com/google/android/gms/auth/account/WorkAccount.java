// Stand-in for Google Play services' work-account API entry point (play-services-auth-base).
// The served library hands every call to the Google account service inside Play services, a
// sign-in service that doesn't run on this host; this replacement does the work itself through
// AccountManager (see WorkAccountClient).
package com.google.android.gms.auth.account;

import android.content.Context;

public class WorkAccount {

    public static WorkAccountClient getClient(Context context) {
        return new WorkAccountClient(context);
    }
}

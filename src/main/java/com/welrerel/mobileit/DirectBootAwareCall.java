package com.welrerel.mobileit;

import android.content.Context;
import android.os.UserManager;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;

/**
 * The connection of a device owner after a locked boot: starts a session with the installed
 * profile, as the scheduler's alarm does.
 */
public class DirectBootAwareCall {

    private static final String TAG = DirectBootAwareCall.class.getSimpleName();

    public static void DirectBootConnect(Context context) {
        // The profile lives in credential-encrypted storage, readable once the user has unlocked.
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager != null && !userManager.isUserUnlocked()) {
            Logger2.e(TAG, "User still locked, the session waits for the boot completion");
            return;
        }
        Profile profile = ActivationUtils.getProfileInstalled(context);
        if (profile != null) {
            EventsBroadcaster.broadcastTriggerAccepted(context, profile);
        }
    }
}

/*
 * Provides a static entry point that rechecks password compliance after activation. It refreshes
 * the policy notifications through PolicyManager and, under narrow conditions, asks
 * BaseEnterpriseInfo to force a password change.
 */
package com.welrerel.omadm.security;

import android.content.Context;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.localization.Localization;

public class QuickActions {
    /**
     * Private constructor: the class holds only static helpers.
     */
    private QuickActions() {

    }

    /**
     * Runs only when activated and isAdminActive returns true. It refreshes the notifications, then
     * may force a password change on Samsung devices outside profile-owner mode.
     */
    public static void checkPasswordSufficiency(Context context, DeviceAdminController dialogController, boolean doEnforce) {
        ActivationPreferences activationPreferences = new ActivationPreferences(context);

        boolean isActivated = activationPreferences.getAppActivationStatus();

        if(isActivated) {
            if (dialogController.isAdminActive()) {
                // Runs before handleNotifications, which loads all of its notification text
                // through context.getString.
                Localization.updateLocale(context);

                PolicyManager pm = new PolicyManager(context);
                SecurityCheck securityCheck = SecurityCheck.getInstance(context);
                pm.handleNotifications();

                // The forced change requires every one of these to hold: not profile owner, device
                // password insufficient, both vendor-SDK flags from SecurityCheck true, required
                // quality not PASSWORD_QUALITY_SOMETHING, and doEnforce true. Otherwise only the
                // notifications change.
                if(!ProvisioningStateUtil.isProfileOwner(context)) {
                    if (!pm.isDevicePasswordSufficient()) {
                        if (securityCheck.isSamsungSupported() && securityCheck.hasSamsungSdkVer()) {
                            if(!pm.isDevicePPQualitySomething()) {
                                if (doEnforce) {
                                    Logger2.info("PASS", "Samsung: Enforcing Password Change!!", context);
                                    BaseEnterpriseInfo.getInstance(context).enforcePasswordChange();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

package com.android.quavarel.mediastore;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.settings.SecurityPolicy;
import com.android.quavarel.util.Logger2;

/**
 * The device-lock policy of the admin on the device-policy manager: password rules, the lock
 * code and locking. Complexities go by the names NONE, LOW, MEDIUM and HIGH.
 */
public class PasswordPolicy2 implements SecurityPolicy {
    private static final String TAG = "PasswordPolicy2";
    private static final String[] COMPLEXITY_NAMES = {"NONE", "LOW", "MEDIUM", "HIGH"};
    private static final int[] COMPLEXITIES = {
            DevicePolicyManager.PASSWORD_COMPLEXITY_NONE,
            DevicePolicyManager.PASSWORD_COMPLEXITY_LOW,
            DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM,
            DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH};

    private final DevicePolicyManager dpm;
    private final DeviceAdminController admin;

    public PasswordPolicy2(Context context, DeviceAdminController admin) {
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = admin;
    }

    private ComponentName component() {
        return admin.getComponentName();
    }

    public void lockNow() {
        dpm.lockNow();
    }

    /**
     * Sets the device password to code, with the reset-password token when there is one (API
     * 26+, where only a token lets an ordinary admin do it).
     */
    public boolean resetPasswordTemporarily(String code, byte[] token) {
        try {
            if (token != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return dpm.resetPasswordWithToken(component(), code, token, 0);
            }
            return dpm.resetPassword(code, 0);
        } catch (Exception e) {
            Logger2.log(TAG, "Password not set: " + e);
            return false;
        }
    }

    public boolean clearPassword(byte[] token) {
        return resetPasswordTemporarily("", token);
    }

    public void setPasswordQuality(int quality) {
        dpm.setPasswordQuality(component(), quality);
    }

    public int getPasswordQuality() {
        return dpm.getPasswordQuality(component());
    }

    /**
     * Unknown names change nothing. The platform takes a complexity from API 31.
     */
    public void setRequiredPasswordComplexity(String name) {
        for (int i = 0; i < COMPLEXITY_NAMES.length; i++) {
            if (COMPLEXITY_NAMES[i].equals(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                dpm.setRequiredPasswordComplexity(COMPLEXITIES[i]);
            }
        }
    }

    public int getRequiredPasswordComplexity() {
        return dpm.getRequiredPasswordComplexity();
    }

    /**
     * The name of a complexity value, or the value itself as text when it has none.
     */
    public String complexityName(int complexity) {
        for (int i = 0; i < COMPLEXITIES.length; i++) {
            if (COMPLEXITIES[i] == complexity) {
                return COMPLEXITY_NAMES[i];
            }
        }
        return String.valueOf(complexity);
    }

    public void setMaximumFailedPasswordsForWipe(int attempts) {
        dpm.setMaximumFailedPasswordsForWipe(component(), attempts);
    }

    public int getMaximumFailedPasswordsForWipe() {
        return dpm.getMaximumFailedPasswordsForWipe(component());
    }

    public void setPasswordMinimumLength(int length) {
        dpm.setPasswordMinimumLength(component(), length);
    }

    public int getPasswordMinimumLength() {
        return dpm.getPasswordMinimumLength(component());
    }

    public void setMaximumTimeToLock(long millis) {
        dpm.setMaximumTimeToLock(component(), millis);
    }

    public long getMaximumTimeToLock() {
        return dpm.getMaximumTimeToLock(component());
    }

    public boolean isActivePasswordSufficient() {
        return dpm.isActivePasswordSufficient();
    }
}

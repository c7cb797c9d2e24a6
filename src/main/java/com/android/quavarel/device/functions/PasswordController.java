package com.android.quavarel.device.functions;

import com.android.quavarel.knox.BooleanSetting;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

/**
 * Wraps the password policy. enforcePasswordChange forces a password change, while the
 * per-feature methods pass typeFeature straight to the biometric authentication calls.
 */
public class PasswordController implements BooleanSetting
{
    private PasswordPolicy passwordPolicy;

    PasswordController(EnterpriseDeviceManager edm)
    {
        this.passwordPolicy = edm.getPasswordPolicy();
    }

    @Override
    public boolean enforcePasswordChange()
    {
        return passwordPolicy.enforcePwdChange();
    }

    @Override
    public boolean isBiometricAuthenticationEnabled(int typeFeature)
    {
        return passwordPolicy.isBiometricAuthenticationEnabled(typeFeature);
    }

    @Override
    public boolean setBiometricAuthenticationEnabled(int typeFeature, boolean state)
    {
        return passwordPolicy.setBiometricAuthenticationEnabled(typeFeature, state);
    }
}

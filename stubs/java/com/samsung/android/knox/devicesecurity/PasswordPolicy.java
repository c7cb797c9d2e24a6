/* Stand-in for the Knox SDK's password policy: biometric types allowed, and a forced password change. */
package com.samsung.android.knox.devicesecurity;

import java.util.HashMap;
import java.util.Map;

public class PasswordPolicy {
    private final Map<Integer, Boolean> biometrics = new HashMap<>();
    private boolean passwordChangeEnforced;

    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) {
        biometrics.put(type, enable);
        return true;
    }

    public boolean isBiometricAuthenticationEnabled(int type) {
        Boolean enabled = biometrics.get(type);
        return enabled == null || enabled;
    }

    /** Asks the user to change the password at the next unlock. */
    public boolean enforcePwdChange() {
        passwordChangeEnforced = true;
        return true;
    }
}

/* Stand-in for the Knox SDK's certificate provisioning: certificates kept by alias. */
package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.Map;

public class CertificateProvisioning {
    private final Map<String, byte[]> certificates = new HashMap<>();

    public boolean installCertificateToKeystore(String alias, byte[] certificate, String password, String name, int keystore) {
        if (certificate == null || alias == null)
            return false;
        certificates.put(alias, certificate);
        return true;
    }

    /** The number of certificates held. */
    public int getCredentialStorageStatus() {
        return certificates.size();
    }
}

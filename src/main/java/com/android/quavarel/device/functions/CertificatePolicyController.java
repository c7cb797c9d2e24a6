/*
 * Adapts the Knox certificate provisioning and device security policy objects, fetched once from
 * the EnterpriseDeviceManager given to the constructor, to the CertificateInstaller interface.
 * Certificate installs pass through a version check first, while the credential storage and
 * encryption calls go straight to Knox.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.CertificateInstaller;
import com.android.quavarel.util.Logger2;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;

/**
 * The API level is read once, at construction, and gates certificate installation. The storage
 * encryption methods forward to the DeviceSecurityPolicy calls of the same names.
 */
public class CertificatePolicyController implements CertificateInstaller
{
    private DeviceSecurityPolicy deviceSecurityPolicy;
    private CertificateProvisioning certificateProvisioning;
    private int apiLevel;

    /**
     * Package-private, so instances are built by code in this package; KnoxPolicyManager builds
     * one per manager.
     */
    CertificatePolicyController(EnterpriseDeviceManager edm)
    {
        deviceSecurityPolicy = edm.getDeviceSecurityPolicy();
        certificateProvisioning = edm.getCertificateProvisioning();
        apiLevel = EnterpriseDeviceManager.getAPILevel();
    }

    @Override
    public boolean installCertificate(String alias, byte[] certificate, String password, String name, int keystore)
    {
        // A level below 14 refuses the install without touching the keystore. With apiLevel 13
        // this logs and returns false; with 14 or higher the provisioning call's result is
        // returned unchanged.
        if (apiLevel < 14)
        {
            Logger2.error("certtificate", "below 14");
            return false;
        }

        return certificateProvisioning.installCertificateToKeystore(alias, certificate, password, name, keystore);
    }

    @Override
    public boolean isExternalStorageEncrypted()
    {
        return deviceSecurityPolicy.isExternalStorageEncrypted();
    }

    @Override
    public int getCredentialStorageStatus()
    {
        // Credential storage status comes from certificate provisioning, not from the device
        // security policy that the encryption methods use.
        return certificateProvisioning.getCredentialStorageStatus();
    }

    @Override
    public void setExternalStorageEncryption(boolean value)
    {
        deviceSecurityPolicy.setExternalStorageEncryption(value);
    }

    @Override
    public void setInternalStorageEncryption(boolean value)
    {
        deviceSecurityPolicy.setInternalStorageEncryption(value);
    }

    @Override
    public boolean isInternalStorageEncrypted()
    {
        return deviceSecurityPolicy.isInternalStorageEncrypted();
    }
}

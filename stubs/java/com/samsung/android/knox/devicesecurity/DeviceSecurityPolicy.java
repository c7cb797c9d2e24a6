/* Stand-in for the Knox SDK's device security policy: internal and external storage encryption. */
package com.samsung.android.knox.devicesecurity;

public class DeviceSecurityPolicy {
    private boolean internalEncrypted, externalEncrypted;

    public void setInternalStorageEncryption(boolean encrypt) { internalEncrypted = encrypt; }
    public boolean isInternalStorageEncrypted() { return internalEncrypted; }
    public void setExternalStorageEncryption(boolean encrypt) { externalEncrypted = encrypt; }
    public boolean isExternalStorageEncrypted() { return externalEncrypted; }
}

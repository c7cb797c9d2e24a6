package com.android.quavarel.knox;

/**
 * installCertificate returns a boolean. setExternalStorageEncryption and
 * setInternalStorageEncryption return void and so report nothing.
 */
public abstract interface CertificateInstaller {
  public abstract boolean installCertificate(String paramString1, byte[] paramArrayOfByte, String paramString2, String paramString3, int paramInt);
  
  public abstract boolean isExternalStorageEncrypted();
  
  public abstract int getCredentialStorageStatus();
  
  public abstract void setExternalStorageEncryption(boolean paramBoolean);
  
  public abstract void setInternalStorageEncryption(boolean paramBoolean);
  
  public abstract boolean isInternalStorageEncrypted();
}

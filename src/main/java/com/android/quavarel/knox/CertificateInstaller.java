package com.android.quavarel.knox;

/**
 * installCertificate returns a boolean. setExternalStorageEncryption and
 * setInternalStorageEncryption return void and so report nothing.
 */
public abstract interface CertificateInstaller {
  public abstract boolean installCertificate(String alias, byte[] certificate, String password, String name, int keystore);
  
  public abstract boolean isExternalStorageEncrypted();
  
  public abstract int getCredentialStorageStatus();
  
  public abstract void setExternalStorageEncryption(boolean encrypt);
  
  public abstract void setInternalStorageEncryption(boolean encrypt);
  
  public abstract boolean isInternalStorageEncrypted();
}

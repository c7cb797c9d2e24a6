package com.android.quavarel.knox;

/**
 * installCertificate returns a boolean. setTrusted and setRequired return void and so report
 * nothing.
 */
public abstract interface CertificateInstaller {
  public abstract boolean installCertificate(String paramString1, byte[] paramArrayOfByte, String paramString2, String paramString3, int paramInt);
  
  public abstract boolean isInstalled();
  
  public abstract int getCertificateCount();
  
  public abstract void setTrusted(boolean paramBoolean);
  
  public abstract void setRequired(boolean paramBoolean);
  
  public abstract boolean isTrusted();
}

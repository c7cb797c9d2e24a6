package com.android.quavarel.knox;

import com.samsung.android.knox.accounts.Account;

/**
 * Accounts are addressed by a long id. Setters take their values first and the id last, and the
 * add methods return a long.
 */
public abstract interface AccountProvisioner {
  public abstract boolean setAlwaysVibrateOnEmailNotification(boolean paramBoolean, long paramLong);
  
  public abstract boolean deleteAccount(long paramLong);
  
  public abstract boolean setAccountName(String paramString, long paramLong);
  
  public abstract void sendAccountsChangedBroadcast();
  
  public abstract Account getAccountDetails(long paramLong);
  
  public abstract boolean setAsDefaultAccount(long paramLong);
  
  public abstract long getAccountId(String paramString1, String paramString2, String paramString3);
  
  public abstract boolean setSignature(String paramString, long paramLong);
  
  public abstract boolean setSyncSchedules(int paramInt1, int paramInt2, int paramInt3, long paramLong);
  
  /**
   * This method takes thirty-one positional arguments, including a byte array and runs of
   * same-typed ints, strings and booleans. Swapped values of one type would compile without error.
   */
  public abstract long addNewAccount(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, boolean paramBoolean1, String paramString5, String paramString6, String paramString7, boolean paramBoolean2, boolean paramBoolean3, String paramString8, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, String paramString9, String paramString10, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, boolean paramBoolean7, int paramInt11, int paramInt12, byte[] paramArrayOfByte, String paramString11);
  
  public abstract long addNewAccount(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5);
  
  public abstract boolean setPassword(String paramString, long paramLong);
  
  public abstract boolean setSSL(boolean paramBoolean, long paramLong);
  
  public abstract long addNewAccount(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, boolean paramBoolean1, String paramString5, String paramString6, String paramString7, boolean paramBoolean2, boolean paramBoolean3, String paramString8, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, String paramString9, String paramString10);
  
  /**
   * Returns void, so this call cannot report failure through a return value.
   */
  public abstract void setClientAuthCert(byte[] paramArrayOfByte, String paramString, long paramLong);
  
  /**
   * Four boolean values come before the id, and their order is fixed by position alone.
   */
  public abstract boolean setDataSyncs(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, long paramLong);
  
  public abstract String getDeviceId();
  
  public abstract boolean setAcceptAllCertificates(boolean paramBoolean, long paramLong);
  
  public abstract Account[] getAllEASAccounts();
  
  public abstract boolean setPastDaysToSync(int paramInt, long paramLong);
  
  public abstract boolean setSyncPeakTimings(int paramInt1, int paramInt2, int paramInt3, long paramLong);
}

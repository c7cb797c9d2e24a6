package com.android.quavarel.knox;

import com.samsung.android.knox.accounts.Account;

/**
 * Accounts are addressed by a long id. Setters take their values first and the id last, and the
 * add methods return a long.
 */
public abstract interface AccountProvisioner {
  public abstract boolean setAccountSyncEnabled(boolean paramBoolean, long paramLong);
  
  public abstract boolean removeAccountById(long paramLong);
  
  public abstract boolean isAccountPresent(String paramString, long paramLong);
  
  public abstract void clearAllAccounts();
  
  public abstract Account getAccountById(long paramLong);
  
  public abstract boolean isAccountLockedState(long paramLong);
  
  public abstract long addAccountMinimal(String paramString1, String paramString2, String paramString3);
  
  public abstract boolean setAccountSecretKey(String paramString, long paramLong);
  
  public abstract boolean setAccountPolicy(int paramInt1, int paramInt2, int paramInt3, long paramLong);
  
  /**
   * This method takes thirty-one positional arguments, including a byte array and runs of
   * same-typed ints, strings and booleans. Swapped values of one type would compile without error.
   */
  public abstract long addAccountFullDetails(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, boolean paramBoolean1, String paramString5, String paramString6, String paramString7, boolean paramBoolean2, boolean paramBoolean3, String paramString8, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, String paramString9, String paramString10, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, boolean paramBoolean7, int paramInt11, int paramInt12, byte[] paramArrayOfByte, String paramString11);
  
  public abstract long addAccountSimple(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5);
  
  public abstract boolean setAccountLabel(String paramString, long paramLong);
  
  public abstract boolean setAccountRequired(boolean paramBoolean, long paramLong);
  
  public abstract long addAccountExtended(String paramString1, String paramString2, String paramString3, String paramString4, int paramInt1, int paramInt2, boolean paramBoolean1, String paramString5, String paramString6, String paramString7, boolean paramBoolean2, boolean paramBoolean3, String paramString8, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, String paramString9, String paramString10);
  
  /**
   * Returns void, so this call cannot report failure through a return value.
   */
  public abstract void storeAccountCertificate(byte[] paramArrayOfByte, String paramString, long paramLong);
  
  /**
   * Four boolean values come before the id, and their order is fixed by position alone.
   */
  public abstract boolean setAccountPermissions(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, long paramLong);
  
  public abstract String getAccountToken();
  
  public abstract boolean setAccountEnabled(boolean paramBoolean, long paramLong);
  
  public abstract Account[] getAccountList();
  
  public abstract boolean setAccountMode(int paramInt, long paramLong);
  
  public abstract boolean setAccountTimeout(int paramInt1, int paramInt2, int paramInt3, long paramLong);
}

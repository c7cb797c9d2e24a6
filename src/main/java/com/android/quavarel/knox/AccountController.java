package com.android.quavarel.knox;

import com.samsung.android.knox.accounts.Account;

/**
 * Accounts are addressed by a long id. The add methods return a long, and the setters take the new
 * value first and the id last.
 */
public abstract interface AccountController {
  public abstract boolean setAccountFlag(boolean paramBoolean, long paramLong);
  
  public abstract boolean removeAccount(long paramLong);
  
  public abstract boolean isAccountAdded(String paramString, long paramLong);
  
  public abstract void clearAccounts();
  
  public abstract Account getAccount(long paramLong);
  
  public abstract boolean isAccountLocked(long paramLong);
  
  public abstract long addAccountBasic(String paramString1, String paramString2, String paramString3);
  
  public abstract boolean setAccountPassword(String paramString, long paramLong);
  
  public abstract boolean setAccountSyncable(boolean paramBoolean, long paramLong);
  
  /**
   * All arguments are positional and several share a type, so callers must keep the declared order
   * exactly. addAccountBasic and addAccountFull take fewer and more values respectively.
   */
  public abstract long addAccountDetailed(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4, String paramString5, String paramString6, String paramString7, int paramInt1, String paramString8, String paramString9);
  
  public abstract boolean setAccountType(int paramInt, long paramLong);
  
  /**
   * This lookup, like getAccountIdByType, takes a string and a long and returns a long id.
   */
  public abstract long getAccountIdByName(String paramString, long paramLong);
  
  public abstract boolean setAccountName(String paramString, long paramLong);
  
  public abstract long getAccountIdByType(String paramString, long paramLong);
  
  public abstract boolean setAccountVisible(boolean paramBoolean, long paramLong);
  
  public abstract boolean setAccountUsername(String paramString, long paramLong);
  
  public abstract long addAccountFull(String paramString1, String paramString2, String paramString3, int paramInt1, String paramString4, String paramString5, String paramString6, String paramString7, int paramInt2, String paramString8, String paramString9, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, String paramString10, boolean paramBoolean7);
  
  public abstract boolean setAccountSecret(String paramString, long paramLong);
  
  public abstract Account[] getAccounts();
  
  public abstract boolean setAccountState(int paramInt, long paramLong);
  
  public abstract boolean setAccountAutoSync(boolean paramBoolean, long paramLong);
  
  public abstract boolean setAccountEnabledFlag(boolean paramBoolean, long paramLong);
  
  public abstract boolean setAccountDomain(String paramString, long paramLong);
}

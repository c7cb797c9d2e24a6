package com.android.quavarel.knox;

import com.samsung.android.knox.accounts.Account;

/**
 * Accounts are addressed by a long id. The add methods return a long, and the setters take the new
 * value first and the id last.
 */
public abstract interface AccountController {
  public abstract boolean setAlwaysVibrateOnEmailNotification(boolean paramBoolean, long paramLong);
  
  public abstract boolean deleteAccount(long paramLong);
  
  public abstract boolean setAccountName(String paramString, long paramLong);
  
  public abstract void sendAccountsChangedBroadcast();
  
  public abstract Account getAccountDetails(long paramLong);
  
  public abstract boolean setAsDefaultAccount(long paramLong);
  
  public abstract long getAccountId(String paramString1, String paramString2, String paramString3);
  
  public abstract boolean setSignature(String paramString, long paramLong);
  
  public abstract boolean setOutGoingServerSSL(boolean paramBoolean, long paramLong);
  
  /**
   * All arguments are positional and several share a type, so callers must keep the declared order
   * exactly. getAccountId and the longer addNewAccount take fewer and more values respectively.
   */
  public abstract long addNewAccount(String paramString1, String paramString2, String paramString3, int paramInt, String paramString4, String paramString5, String paramString6, String paramString7, int paramInt1, String paramString8, String paramString9);
  
  public abstract boolean setOutGoingServerPort(int paramInt, long paramLong);
  
  /**
   * This setter, like setOutGoingServerAddress, takes a string and a long and returns a long id.
   */
  public abstract long setInComingServerAddress(String paramString, long paramLong);
  
  public abstract boolean setOutGoingServerPassword(String paramString, long paramLong);
  
  public abstract long setOutGoingServerAddress(String paramString, long paramLong);
  
  public abstract boolean setInComingServerAcceptAllCertificates(boolean paramBoolean, long paramLong);
  
  public abstract boolean setSenderName(String paramString, long paramLong);
  
  public abstract long addNewAccount(String paramString1, String paramString2, String paramString3, int paramInt1, String paramString4, String paramString5, String paramString6, String paramString7, int paramInt2, String paramString8, String paramString9, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, String paramString10, boolean paramBoolean7);
  
  public abstract boolean setInComingServerPassword(String paramString, long paramLong);
  
  public abstract Account[] getAllEmailAccounts();
  
  public abstract boolean setInComingServerPort(int paramInt, long paramLong);
  
  public abstract boolean setInComingServerSSL(boolean paramBoolean, long paramLong);
  
  public abstract boolean setOutGoingServerAcceptAllCertificates(boolean paramBoolean, long paramLong);
  
  public abstract boolean setInComingProtocol(String paramString, long paramLong);
}

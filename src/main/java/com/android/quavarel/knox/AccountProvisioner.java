package com.android.quavarel.knox;

import com.samsung.android.knox.accounts.Account;

/**
 * Accounts are addressed by a long id. Setters take their values first and the id last, and the
 * add methods return a long.
 */
public abstract interface AccountProvisioner {
  public abstract boolean setAlwaysVibrateOnEmailNotification(boolean emailNotification, long id);
  
  public abstract boolean deleteAccount(long accountId);
  
  public abstract boolean setAccountName(String name, long id);
  
  public abstract void sendAccountsChangedBroadcast();
  
  public abstract Account getAccountDetails(long id);
  
  public abstract boolean setAsDefaultAccount(long accountId);
  
  public abstract long getAccountId(String emailAddress, String username, String serverAddress);
  
  public abstract boolean setSignature(String signature, long id);
  
  public abstract boolean setSyncSchedules(int peak, int offPeak, int roaming, long id);
  
  /**
   * This method takes thirty-one positional arguments, including a byte array and runs of
   * same-typed ints, strings and booleans. Swapped values of one type would compile without error.
   */
  public abstract long addNewAccount(String accountName, String emailAddress, String username, String password, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotification, boolean syncEmail, String serverAddress, boolean useSSL, boolean useTls, boolean acceptAllCertificates, String domain, String serverPath, int peakStartTime, int peakEndTime, int peakDays, int offPeakStartTime, int offPeakEndTime, int offPeakDays, int retrivalSize, int periodCalendar, boolean isNotify, int syncContacts, int syncCalendar, byte[] cert, String certAlias);
  
  public abstract long addNewAccount(String emailAddress, String username, String password, String serverAddress, String domain);
  
  public abstract boolean setPassword(String password, long id);
  
  public abstract boolean setSSL(boolean useSSL, long id);
  
  public abstract long addNewAccount(String accountName, String emailAddress, String username, String password, int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature, boolean emailNotificationVibrateAlways, boolean syncEmail, String serverAddress, boolean useSSL, boolean accountRequired, boolean acceptAllCertificates, String domain, String serverPath);
  
  /**
   * Returns void, so this call cannot report failure through a return value.
   */
  public abstract void setClientAuthCert(byte[] cert, String certAlias, long id);
  
  /**
   * Four boolean values come before the id, and their order is fixed by position alone.
   */
  public abstract boolean setDataSyncs(boolean syncEmail, boolean syncContacts, boolean syncCalendar, boolean syncNotes, long id);
  
  public abstract String getDeviceId();
  
  public abstract boolean setAcceptAllCertificates(boolean acceptAllCertificates, long id);
  
  public abstract Account[] getAllEASAccounts();
  
  public abstract boolean setPastDaysToSync(int pastDaysToSync, long id);
  
  public abstract boolean setSyncPeakTimings(int startTime, int endTime, int dayMask, long id);
}

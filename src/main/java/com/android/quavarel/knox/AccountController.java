package com.android.quavarel.knox;

import com.samsung.android.knox.accounts.Account;

/**
 * Accounts are addressed by a long id. The add methods return a long, and the setters take the new
 * value first and the id last.
 */
public abstract interface AccountController {
  public abstract boolean setAlwaysVibrateOnEmailNotification(boolean enabled, long id);
  
  public abstract boolean deleteAccount(long id);
  
  public abstract boolean setAccountName(String name, long id);
  
  public abstract void sendAccountsChangedBroadcast();
  
  public abstract Account getAccountDetails(long id);
  
  public abstract boolean setAsDefaultAccount(long id);
  
  public abstract long getAccountId(String emailAddress, String serverAddress, String protocol);
  
  public abstract boolean setSignature(String signature, long id);
  
  public abstract boolean setOutGoingServerSSL(boolean enabled, long id);
  
  /**
   * All arguments are positional and several share a type, so callers must keep the declared order
   * exactly. getAccountId and the longer addNewAccount take fewer and more values respectively.
   */
  public abstract long addNewAccount(String accountName, String senderName, String emailAddress, int incomingProtocol, String incomingServerAddress, String incomingServerUsername, String incomingServerPassword, String outgoingServerAddress, int outgoingServerPort, String outgoingServerUsername, String outgoingServerPassword);
  
  public abstract boolean setOutGoingServerPort(int port, long id);
  
  /**
   * This setter, like setOutGoingServerAddress, takes a string and a long and returns a long id.
   */
  public abstract long setInComingServerAddress(String serverAddress, long id);
  
  public abstract boolean setOutGoingServerPassword(String password, long id);
  
  public abstract long setOutGoingServerAddress(String serverAddress, long id);
  
  public abstract boolean setInComingServerAcceptAllCertificates(boolean enabled, long id);
  
  public abstract boolean setSenderName(String senderName, long id);
  
  public abstract long addNewAccount(String accountName, String senderName, String emailAddress, int incomingProtocol, String incomingServerAddress, String incomingServerUsername, String incomingServerPassword, String outgoingServerAddress, int outgoingServerPort, String outgoingServerUsername, String outgoingServerPassword, boolean outgoingServerUseSSL, boolean outgoingServerUseTLS, boolean outgoingServerAcceptAllCertificates, boolean incomingServerUseSSL, boolean incomingServerUseTLS, boolean incomingServerAcceptAllCertificates, String signature, boolean isNotify);
  
  public abstract boolean setInComingServerPassword(String password, long id);
  
  public abstract Account[] getAllEmailAccounts();
  
  public abstract boolean setInComingServerPort(int port, long id);
  
  public abstract boolean setInComingServerSSL(boolean enabled, long id);
  
  public abstract boolean setOutGoingServerAcceptAllCertificates(boolean enabled, long id);
  
  public abstract boolean setInComingProtocol(String inComingProtocol, long id);
}

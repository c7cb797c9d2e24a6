/* Stand-in for the Knox SDK's POP/IMAP account policy: the admin's accounts, changed by id. */
package com.samsung.android.knox.accounts;

public class EmailAccountPolicy {
    private final AccountStore<EmailAccount> store = new AccountStore<>();

    public long addNewAccount(EmailAccount account) { return store.add(account); }
    public boolean deleteAccount(long id) { return store.accounts.remove(id) != null; }
    public Account getAccountDetails(long id) { return store.accounts.get(id); }
    public Account[] getAllEmailAccounts() { return store.all(); }
    public boolean setAsDefaultAccount(long id) { return store.setDefault(id); }

    /** Accounts are stored at once, so there is nothing left to announce. */
    public void sendAccountsChangedBroadcast() { }

    public long getAccountId(String emailAddress, String incomingServerAddress, String protocol) {
        for (EmailAccount a : store.accounts.values())
            if (a.emailAddress.equals(emailAddress) && String.valueOf(a.incomingServerAddress).equals(incomingServerAddress)
                    && String.valueOf(a.incomingProtocol).equals(protocol))
                return a.id;
        return -1;
    }

    public boolean setAccountName(String name, long id) { return store.with(id, a -> a.displayName = name); }
    public boolean setSenderName(String name, long id) { return store.with(id, a -> a.senderName = name); }
    public boolean setSignature(String signature, long id) { return store.with(id, a -> a.signature = signature); }
    public boolean setAlwaysVibrateOnEmailNotification(boolean on, long id) { return store.with(id, a -> a.emailNotificationVibrateAlways = on); }
    public boolean setInComingProtocol(String protocol, long id) { return store.with(id, a -> a.incomingProtocol = protocol); }
    public long setInComingServerAddress(String address, long id) { return store.with(id, a -> a.incomingServerAddress = address) ? id : -1; }
    public boolean setInComingServerPort(int port, long id) { return store.with(id, a -> a.incomingServerPort = port); }
    public boolean setInComingServerPassword(String password, long id) { return store.with(id, a -> a.incomingServerPassword = password); }
    public boolean setInComingServerSSL(boolean on, long id) { return store.with(id, a -> a.incomingServerUseSSL = on); }
    public boolean setInComingServerAcceptAllCertificates(boolean on, long id) { return store.with(id, a -> a.incomingServerAcceptAllCertificates = on); }
    public long setOutGoingServerAddress(String address, long id) { return store.with(id, a -> a.outgoingServerAddress = address) ? id : -1; }
    public boolean setOutGoingServerPort(int port, long id) { return store.with(id, a -> a.outgoingServerPort = port); }
    public boolean setOutGoingServerPassword(String password, long id) { return store.with(id, a -> a.outgoingServerPassword = password); }
    public boolean setOutGoingServerSSL(boolean on, long id) { return store.with(id, a -> a.outgoingServerUseSSL = on); }
    public boolean setOutGoingServerAcceptAllCertificates(boolean on, long id) { return store.with(id, a -> a.outgoingServerAcceptAllCertificates = on); }
}

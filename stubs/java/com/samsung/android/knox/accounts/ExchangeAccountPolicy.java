/* Stand-in for the Knox SDK's Exchange ActiveSync account policy: the admin's accounts, changed by id. */
package com.samsung.android.knox.accounts;

import java.util.UUID;

public class ExchangeAccountPolicy {
    private final AccountStore<ExchangeAccount> store = new AccountStore<>();
    private final String deviceId = UUID.randomUUID().toString().replace("-", "");

    public long addNewAccount(ExchangeAccount account) { return store.add(account); }
    public boolean deleteAccount(long id) { return store.accounts.remove(id) != null; }
    public Account getAccountDetails(long id) { return store.accounts.get(id); }
    public Account[] getAllEASAccounts() { return store.all(); }
    public boolean setAsDefaultAccount(long id) { return store.setDefault(id); }
    public String getDeviceId() { return deviceId; }

    /** Accounts are stored at once, so there is nothing left to announce. */
    public void sendAccountsChangedBroadcast() { }

    public long getAccountId(String emailAddress, String userName, String serverAddress) {
        for (ExchangeAccount a : store.accounts.values())
            if (a.emailAddress.equals(emailAddress) && String.valueOf(a.userName).equals(userName)
                    && String.valueOf(a.serverAddress).equals(serverAddress))
                return a.id;
        return -1;
    }

    public boolean setAccountName(String name, long id) { return store.with(id, a -> a.displayName = name); }
    public boolean setSignature(String signature, long id) { return store.with(id, a -> a.signature = signature); }
    public boolean setPassword(String password, long id) { return store.with(id, a -> a.password = password); }
    public boolean setSSL(boolean on, long id) { return store.with(id, a -> a.useSSL = on); }
    public boolean setAcceptAllCertificates(boolean on, long id) { return store.with(id, a -> a.acceptAllCertificates = on); }
    public boolean setAlwaysVibrateOnEmailNotification(boolean on, long id) { return store.with(id, a -> a.emailNotificationVibrateAlways = on); }
    public boolean setPastDaysToSync(int days, long id) { return store.with(id, a -> a.syncLookback = days); }

    public boolean setSyncSchedules(int peak, int offPeak, int roaming, long id) {
        return store.with(id, a -> { a.syncInterval = peak; a.offPeakSyncSchedule = offPeak; });
    }

    public boolean setSyncPeakTimings(int start, int end, int days, long id) {
        return store.with(id, a -> { a.peakStartTime = start; a.peakEndTime = end; a.peakDays = days; });
    }

    public boolean setDataSyncs(boolean email, boolean contacts, boolean calendar, boolean notes, long id) {
        return store.with(id, a -> { a.syncEmail = email; a.syncContacts = contacts ? 1 : 0; a.syncCalendar = calendar ? 1 : 0; a.syncNotes = notes; });
    }

    public void setClientAuthCert(byte[] certificate, String alias, long id) {
        store.with(id, a -> { a.clientCert = certificate; a.clientCertAlias = alias; });
    }
}

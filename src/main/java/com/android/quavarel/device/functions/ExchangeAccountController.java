/*
 * Adapts the account-provisioning interface onto Knox's ExchangeAccountPolicy. Most calls are
 * forwarded with the account id last, and the policy's result is returned as is. The three
 * addNewAccount overloads differ in how much they set. The five-argument one passes only the
 * constructor values. The two longer ones build an ExchangeAccount from email, username, password,
 * server address and domain, then copy further arguments into its public fields before one policy
 * call. Certificates, sync flags and peak timings can also be changed on an existing account
 * through separate setters.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.AccountProvisioner;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

public class ExchangeAccountController implements AccountProvisioner {

    /**
     * Obtained once in the constructor from the EnterpriseDeviceManager and shared by every
     * method.
     */
    private ExchangeAccountPolicy exchangeAccountPolicy;

    ExchangeAccountController(EnterpriseDeviceManager edm) {
        // Package-private; callers supply the EnterpriseDeviceManager.
        exchangeAccountPolicy = edm.getExchangeAccountPolicy();
    }

    @Override
    public boolean setAlwaysVibrateOnEmailNotification(boolean emailNotification, long id) {
        // The parameter is named emailNotification, but it is the always-vibrate flag for account
        // id.
        return exchangeAccountPolicy.setAlwaysVibrateOnEmailNotification(emailNotification, id);
    }

    @Override
    public boolean deleteAccount(long accountId) {
        // Deletes by id; the boolean result comes straight from the policy.
        return exchangeAccountPolicy.deleteAccount(accountId);
    }

    /**
     * Renames account id to name and returns the policy's success flag.
     */
    @Override
    public boolean setAccountName(String name, long id) {
        return exchangeAccountPolicy.setAccountName(name, id);
    }

    @Override
    public void sendAccountsChangedBroadcast() {
        // Returns nothing, so callers cannot tell whether listeners were notified.
        exchangeAccountPolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public Account getAccountDetails(long id) {
        // Returns the general Account type from the policy.
        return exchangeAccountPolicy.getAccountDetails(id);
    }

    @Override
    public boolean setAsDefaultAccount(long accountId) {
        // Marks accountId as the default and returns the policy's boolean.
        return exchangeAccountPolicy.setAsDefaultAccount(accountId);
    }

    /**
     * Looks up the id of an existing account from email address, username and server address;
     * nothing is added.
     */
    @Override
    public long getAccountId(String emailAddress,
                                  String username,
                                  String serverAddress){
        return exchangeAccountPolicy.getAccountId(emailAddress, username, serverAddress);
    }

    @Override
    public boolean setSignature(String signature, long id) {
        // Sets the signature text for account id through one policy call.
        return exchangeAccountPolicy.setSignature(signature, id);
    }

    /**
     * Sets the peak, off-peak and roaming sync schedules.
     */
    @Override
    public boolean setSyncSchedules(int peak, int offPeak, int roaming, long id) {
        return exchangeAccountPolicy.setSyncSchedules(peak, offPeak, roaming, id);
    }

    @Override
    public long addNewAccount(String accountName,
                                      String emailAddress,
                                      String username,
                                      String password,
                                      int syncLookback,
                                      int syncInterval,
                                      boolean isDefault,
                                      String senderName,
                                      String protocolVersion,
                                      String signature,
                                      boolean emailNotification,
                                      boolean syncEmail,
                                      String serverAddress,
                                      boolean useSSL,
                                      boolean useTls,
                                      boolean acceptAllCertificates,
                                      String domain,
                                      String serverPath,
                                      int peakStartTime,
                                      int peakEndTime,
                                      int peakDays,
                                      int offPeakStartTime,
                                      int offPeakEndTime,
                                      int offPeakDays,
                                      int retrivalSize,
                                      int periodCalendar,
                                      boolean isNotify,
                                      int syncContacts,
                                      int syncCalendar,
                                      byte[] cert,
                                      String certAlias) {
        // The five constructor values identify the account; further settings are copied into its
        // fields afterwards.
        ExchangeAccount exchangeAccount = new ExchangeAccount(emailAddress,
                username,
                password,
                serverAddress,
                domain);
        exchangeAccount.displayName = accountName;
        exchangeAccount.syncLookback = syncLookback;
        exchangeAccount.syncInterval = syncInterval;
        exchangeAccount.isDefault = isDefault;
        exchangeAccount.senderName = senderName;
        exchangeAccount.protocolVersion = protocolVersion;
        exchangeAccount.signature = signature;
        // emailNotification is stored in emailNotificationVibrateAlways, the setting that
        // setAlwaysVibrateOnEmailNotification changes on an existing account.
        exchangeAccount.emailNotificationVibrateAlways = emailNotification;
        exchangeAccount.serverPathPrefix = serverPath;
        // Peak start, end and days are copied as given, with no range checks here.
        exchangeAccount.peakStartTime = peakStartTime;
        exchangeAccount.peakEndTime = peakEndTime;
        exchangeAccount.peakDays = peakDays;
        exchangeAccount.retrivalSize = retrivalSize;
        exchangeAccount.periodCalendar = periodCalendar;
        exchangeAccount.isNotify = isNotify;
        exchangeAccount.syncContacts = syncContacts;
        exchangeAccount.syncCalendar = syncCalendar;
        // The populated account is added in one call, and the long result is returned unchanged.
        return exchangeAccountPolicy.addNewAccount(exchangeAccount);
    }

    @Override
    public long addNewAccount(String emailAddress,
                                 String username,
                                 String password,
                                 String serverAddress,
                                 String domain) {
        // Shortest form: only the constructor values, so every other field keeps the default from
        // ExchangeAccount.
        return exchangeAccountPolicy.addNewAccount(
                new ExchangeAccount(emailAddress,
                        username,
                        password,
                        serverAddress,
                        domain));
    }

    @Override
    public boolean setPassword(String password, long id) {
        // Changes the stored password for account id.
        return exchangeAccountPolicy.setPassword(password, id);
    }

    @Override
    public boolean setSSL(boolean useSSL, long id) {
        // Works on an existing account; the eighteen-argument addNewAccount sets a useSSL field at
        // creation instead.
        return exchangeAccountPolicy.setSSL(useSSL, id);
    }


    @Override
    public long addNewAccount(String accountName,
                                   String emailAddress,
                                   String username,
                                   String password,
                                   int syncLookback,
                                   int syncInterval,
                                   boolean isDefault,
                                   String senderName,
                                   String protocolVersion,
                                   String signature,
                                   boolean emailNotificationVibrateAlways,
                                   boolean syncEmail,
                                   String serverAddress,
                                   boolean useSSL ,
                                   boolean accountRequired,
                                   boolean acceptAllCertificates,
                                   String domain,
                                   String serverPath) {
        // Starts the same way as the longest overload, but this one also copies useSSL and
        // acceptAllCertificates into the account.
        ExchangeAccount exchangeAccount =
                new ExchangeAccount(emailAddress,
                        username,
                        password,
                        serverAddress,
                        domain);
        exchangeAccount.displayName = accountName;
        exchangeAccount.syncLookback = syncLookback;
        exchangeAccount.syncInterval = syncInterval;
        exchangeAccount.isDefault = isDefault;
        exchangeAccount.senderName = senderName;
        exchangeAccount.protocolVersion = protocolVersion;
        exchangeAccount.signature = signature;
        exchangeAccount.emailNotificationVibrateAlways = emailNotificationVibrateAlways;
        exchangeAccount.useSSL = useSSL;
        exchangeAccount.acceptAllCertificates = acceptAllCertificates;
        exchangeAccount.serverPathPrefix = serverPath;
        return exchangeAccountPolicy.addNewAccount(exchangeAccount);
    }

    @Override
    public void setClientAuthCert(byte[] cert, String certAlias, long id) {
        // Returns nothing, so the policy's outcome is not passed back.
        exchangeAccountPolicy.setClientAuthCert(cert, certAlias, id);
    }

    @Override
    public boolean setDataSyncs(boolean syncEmail,
                                         boolean syncContacts,
                                         boolean syncCalendar,
                                         boolean syncNotes,
                                         long id) {
        // All four sync flags are sent together; this method cannot change just one of them.
        return exchangeAccountPolicy.setDataSyncs(syncEmail, syncContacts, syncCalendar, syncNotes, id);
    }

    @Override
    public String getDeviceId() {
        // Takes no account id; the value comes from the policy as a whole.
        return exchangeAccountPolicy.getDeviceId();
    }

    @Override
    public boolean setAcceptAllCertificates(boolean acceptAllCertificates, long id) {
        // Works on an existing account; the eighteen-argument addNewAccount sets
        // acceptAllCertificates at creation.
        return exchangeAccountPolicy.setAcceptAllCertificates(acceptAllCertificates, id);
    }

    @Override
    public Account[] getAllEASAccounts() {
        // Returns the policy's array of EAS accounts directly.
        return exchangeAccountPolicy.getAllEASAccounts();
    }

    @Override
    public boolean setPastDaysToSync(int pastDaysToSync, long id) {
        // The day count goes to the policy with no bounds check here.
        return exchangeAccountPolicy.setPastDaysToSync(pastDaysToSync, id);
    }

    @Override
    public boolean setSyncPeakTimings(int startTime, int endTime, int dayMask, long id) {
        // dayMask is passed through as given; this class does not interpret its bits.
        return exchangeAccountPolicy.setSyncPeakTimings(startTime, endTime, dayMask, id);
    }
}

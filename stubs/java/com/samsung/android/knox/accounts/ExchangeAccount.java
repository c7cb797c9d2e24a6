/* Stand-in for the Knox SDK's Exchange ActiveSync account record. */
package com.samsung.android.knox.accounts;

public class ExchangeAccount extends Account {
    public String userName, password, serverAddress, domain, protocolVersion, serverPathPrefix, clientCertAlias;
    public byte[] clientCert;
    public int syncLookback, syncInterval, peakStartTime, peakEndTime, peakDays, offPeakSyncSchedule,
            retrivalSize, periodCalendar, syncContacts, syncCalendar;
    public boolean useSSL, acceptAllCertificates, syncEmail = true, syncNotes;

    public ExchangeAccount(String emailAddress, String userName, String password, String serverAddress, String domain) {
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.password = password;
        this.serverAddress = serverAddress;
        this.domain = domain;
    }
}

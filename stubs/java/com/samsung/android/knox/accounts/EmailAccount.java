/* Stand-in for the Knox SDK's POP/IMAP account record. */
package com.samsung.android.knox.accounts;

public class EmailAccount extends Account {
    public String incomingProtocol, incomingServerAddress, incomingServerLogin, incomingServerPassword;
    public String outgoingServerAddress, outgoingServerLogin, outgoingServerPassword;
    public int incomingServerPort, outgoingServerPort;
    public boolean incomingServerUseSSL, incomingServerUseTLS, incomingServerAcceptAllCertificates;
    public boolean outgoingServerUseSSL, outgoingServerUseTLS, outgoingServerAcceptAllCertificates;

    public EmailAccount(String displayName, String senderName, String emailAddress, int incomingProtocol,
                        String incomingServerAddress, String incomingServerLogin, String incomingServerPassword,
                        String outgoingServerAddress, int outgoingServerPort, String outgoingServerLogin,
                        String outgoingServerPassword) {
        this.displayName = displayName;
        this.senderName = senderName;
        this.emailAddress = emailAddress;
        this.incomingProtocol = String.valueOf(incomingProtocol);
        this.incomingServerAddress = incomingServerAddress;
        this.incomingServerLogin = incomingServerLogin;
        this.incomingServerPassword = incomingServerPassword;
        this.outgoingServerAddress = outgoingServerAddress;
        this.outgoingServerPort = outgoingServerPort;
        this.outgoingServerLogin = outgoingServerLogin;
        this.outgoingServerPassword = outgoingServerPassword;
    }
}

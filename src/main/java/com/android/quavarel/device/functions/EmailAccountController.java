/*
 * Adapts the account-controller interface onto Knox's EmailAccountPolicy. Nearly every method is a
 * direct forward that passes the account id last and returns the policy's result unchanged. The
 * two addNewAccount overloads are the exception. They assemble an EmailAccount from separate
 * arguments, and the longer one also sets SSL, TLS, certificate, signature and notify flags. Each
 * then makes a single policy call and returns its long result.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.AccountController;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;

public class EmailAccountController implements AccountController {

    /**
     * Fetched once from the EnterpriseDeviceManager in the constructor and used by every method.
     */
    private EmailAccountPolicy emailAccountPolicy;

    EmailAccountController(EnterpriseDeviceManager edm) {
        // Package-private, so only code in this package that already holds an
        // EnterpriseDeviceManager can create one.
        emailAccountPolicy = edm.getEmailAccountPolicy();
    }

    @Override
    public boolean setAlwaysVibrateOnEmailNotification(boolean enabled, long id ) {
        // Like the other setters, takes the value first and the account id last, matching the
        // policy's argument order.
        return emailAccountPolicy.setAlwaysVibrateOnEmailNotification(enabled, id);
    }

    @Override
    public boolean deleteAccount(long id) {
        return emailAccountPolicy.deleteAccount(id);
    }

    @Override
    public boolean setAccountName(String name, long id) {
        return emailAccountPolicy.setAccountName(name, id);
    }

    @Override
    public void sendAccountsChangedBroadcast() {
        // Returns nothing, so callers get no indication of whether the broadcast went out.
        emailAccountPolicy.sendAccountsChangedBroadcast();
    }

    @Override
    public Account getAccountDetails(long id) {
        // Returns the policy's general Account type, not an EmailAccount.
        return emailAccountPolicy.getAccountDetails(id);
    }

    @Override
    public boolean setAsDefaultAccount(long id) {
        return emailAccountPolicy.setAsDefaultAccount(id);
    }

    @Override
    public long getAccountId(String emailAddress,
                                String serverAddress,
                                String protocol) {
        // Finds an id from the three identifying strings and returns the policy's long as is, with
        // no checking here.
        return emailAccountPolicy.getAccountId(emailAddress, serverAddress, protocol);
    }

    @Override
    public boolean setSignature(String signature, long id) {
        return emailAccountPolicy.setSignature(signature, id);
    }

    @Override
    public boolean setOutGoingServerSSL(boolean enabled, long id) {
        return emailAccountPolicy.setOutGoingServerSSL(enabled, id);
    }

    @Override
    public long addNewAccount(String accountName,
                                   String senderName,
                                   String emailAddress,
                                   int incomingProtocol,
                                   String incomingServerAddress,
                                   String incomingServerUsername,
                                   String incomingServerPassword,
                                   String outgoingServerAddress,
                                   int outgoingServerPort,
                                   String outgoingServerUsername,
                                   String outgoingServerPassword) {
        // Only the eleven constructor values are set, so the SSL, TLS and certificate flags keep
        // whatever EmailAccount's constructor gives them.
        return emailAccountPolicy.addNewAccount(
                new EmailAccount(accountName,
                        senderName,
                        emailAddress,
                        incomingProtocol,
                        incomingServerAddress,
                        incomingServerUsername,
                        incomingServerPassword,
                        outgoingServerAddress,
                        outgoingServerPort,
                        outgoingServerUsername,
                        outgoingServerPassword));
    }

    @Override
    public boolean setOutGoingServerPort(int port, long id) {
        // Port is an int passed through with no range check here.
        return emailAccountPolicy.setOutGoingServerPort(port, id);
    }

    @Override
    public long setInComingServerAddress(String serverAddress, long id) {
        // Unlike most setters, this returns the policy's long value instead of a boolean;
        // setOutGoingServerAddress does the same.
        return emailAccountPolicy.setInComingServerAddress(serverAddress, id);
    }

    @Override
    public boolean setOutGoingServerPassword(String password, long id) {
        // The password string goes to the policy as given; nothing is kept in this object.
        return emailAccountPolicy.setOutGoingServerPassword(password, id);
    }

    @Override
    public long setOutGoingServerAddress(String serverAddress, long id) {
        return emailAccountPolicy.setOutGoingServerAddress(serverAddress, id);
    }

    @Override
    public boolean setInComingServerAcceptAllCertificates(boolean enabled, long id) {
        // Sets the incoming side only; the outgoing side has its own setter,
        // setOutGoingServerAcceptAllCertificates.
        return emailAccountPolicy.setInComingServerAcceptAllCertificates(enabled, id);
    }

    @Override
    public boolean setSenderName(String senderName, long id) {
        return emailAccountPolicy.setSenderName(senderName, id);
    }

    /**
     * Same eleven constructor values as the shorter addNewAccount. The security, signature and
     * notify fields are set before the single addNewAccount call.
     */
    @Override
    public long addNewAccount(String accountName,
                String senderName,
                String emailAddress,
                int incomingProtocol,
                String incomingServerAddress,
                String incomingServerUsername,
                String incomingServerPassword,
                String outgoingServerAddress,
                int outgoingServerPort,
                String outgoingServerUsername,
                String outgoingServerPassword,
                boolean outgoingServerUseSSL,
                boolean outgoingServerUseTLS,
                boolean outgoingServerAcceptAllCertificates,
                boolean incomingServerUseSSL,
                boolean incomingServerUseTLS,
                boolean incomingServerAcceptAllCertificates,
                String signature,
                boolean isNotify) {
        EmailAccount emailAccount = new EmailAccount(accountName,
                senderName,
                emailAddress,
                incomingProtocol,
                incomingServerAddress,
                incomingServerUsername,
                incomingServerPassword,
                outgoingServerAddress,
                outgoingServerPort,
                outgoingServerUsername,
                outgoingServerPassword);
        // These public fields are written after construction because the eleven-argument
        // constructor has no parameters for them.
        emailAccount.outgoingServerUseSSL = outgoingServerUseSSL;
        emailAccount.outgoingServerUseTLS = outgoingServerUseTLS;
        emailAccount.outgoingServerAcceptAllCertificates = outgoingServerAcceptAllCertificates;
        emailAccount.incomingServerUseSSL = incomingServerUseSSL;
        emailAccount.incomingServerUseTLS = incomingServerUseTLS;
        emailAccount.incomingServerAcceptAllCertificates = incomingServerAcceptAllCertificates;
        // Signature and notify are set the same way, and a null signature is passed through
        // untouched.
        emailAccount.signature = signature;
        emailAccount.isNotify = isNotify;
        // One policy call adds the fully built account, and its long result is returned as is.
        return emailAccountPolicy.addNewAccount(emailAccount);
    }

    @Override
    public boolean setInComingServerPassword(String password, long id) {
        return emailAccountPolicy.setInComingServerPassword(password, id);
    }

    @Override
    public Account[] getAllEmailAccounts() {
        // Hands back the policy's array directly.
        return emailAccountPolicy.getAllEmailAccounts();
    }

    @Override
    public boolean setInComingServerPort(int port, long id) {
        // Port is an int and is not range-checked here.
        return emailAccountPolicy.setInComingServerPort(port, id);
    }

    @Override
    public boolean setInComingServerSSL(boolean enabled, long id) {
        return emailAccountPolicy.setInComingServerSSL(enabled, id);
    }

    @Override
    public boolean setOutGoingServerAcceptAllCertificates(boolean enabled, long id) {
        return emailAccountPolicy.setOutGoingServerAcceptAllCertificates(enabled, id);
    }

    @Override
    public boolean setInComingProtocol(String inComingProtocol, long id) {
        // Here the protocol is given as a String, while addNewAccount takes incomingProtocol as an
        // int.
        return emailAccountPolicy.setInComingProtocol(inComingProtocol, id);
    }
}

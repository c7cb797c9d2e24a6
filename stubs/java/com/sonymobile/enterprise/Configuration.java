/*
 * Stand-in for the configuration part of Sony's enterprise API (see support/EnterpriseSupport):
 * APNs, e-mail and Exchange accounts, VPN profiles, silent installs and uninstalls. Absent off
 * Sony devices. Each call wants an active device admin (IllegalArgumentException for none,
 * SecurityException for an inactive one). APNs and VPN profiles are kept for the process's life;
 * accounts go to the AccountManager, packages to the platform's PackageInstaller, whose result
 * reaches the observer.
 */
package com.sonymobile.enterprise;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sonymobile.enterprise.apninfo.ApnInfo;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Configuration {
    private static final String EMAIL_TYPE = "com.android.email", EAS_TYPE = "com.android.exchange";
    private static final List<ApnInfo> apns = new ArrayList<>();
    private static final Set<String> vpnNames = new LinkedHashSet<>();
    private static int lastApnId;
    private static int lastRequest;

    private final Context context;

    public Configuration(Context context) {
        EnterpriseSupport.checkPresent();
        this.context = context;
    }

    static void checkAdmin(Context context, ComponentName admin) {
        if (admin == null)
            throw new IllegalArgumentException("admin is null");
        if (!context.getSystemService(DevicePolicyManager.class).isAdminActive(admin))
            throw new SecurityException(admin.flattenToShortString() + " is not an active admin");
    }

    private static void require(Object... values) {
        for (Object value : values)
            if (value == null || "".equals(value))
                throw new IllegalArgumentException("mandatory parameter missing");
    }

    /** Stores the APN under a new id; 0 on success. */
    public int addApn(ComponentName admin, ApnInfo apn) {
        checkAdmin(context, admin);
        require(apn);
        synchronized (apns) {
            apn.setId(++lastApnId);
            apns.add(apn);
        }
        return 0;
    }

    public List<ApnInfo> getApnList() {
        synchronized (apns) {
            return new ArrayList<>(apns);
        }
    }

    public void removeApn(ComponentName admin, int id) {
        checkAdmin(context, admin);
        synchronized (apns) {
            for (ApnInfo apn : apns)
                if (apn.getId() == id) {
                    apns.remove(apn);
                    return;
                }
        }
        throw new IllegalArgumentException("no APN " + id);
    }

    private void addAccount(ComponentName admin, String emailAddress, String type, String password) {
        checkAdmin(context, admin);
        AccountManager.get(context).addAccountExplicitly(new Account(emailAddress, type), password, null);
    }

    public void addEmailAccount(ComponentName admin, String displayName, String emailAddress, String password,
                                String serviceType, String inLogin, String inServer, int inPort, String inSecurity,
                                String outLogin, String outServer, int outPort, String outSecurity,
                                boolean trustAllCerts, String sMimeCertificateName) {
        require(emailAddress, serviceType, inServer, outServer);
        addAccount(admin, emailAddress, EMAIL_TYPE, password);
    }

    public void addEasAccount(ComponentName admin, String displayName, String emailAddress, String username,
                              String password, String domain, String server, int port, String security,
                              boolean trustAllCerts, String smimeCertificateAlias, String clientCertificateAlias,
                              boolean emailSync, boolean contactSync, boolean calendarSync) {
        require(emailAddress, username, server);
        addAccount(admin, emailAddress, EAS_TYPE, password);
    }

    /** Removes the e-mail or Exchange account of this address. */
    public void removeEmailAccount(ComponentName admin, String emailAddress) {
        checkAdmin(context, admin);
        require(emailAddress);
        AccountManager accounts = AccountManager.get(context);
        for (String type : new String[] { EMAIL_TYPE, EAS_TYPE })
            accounts.removeAccountExplicitly(new Account(emailAddress, type));
    }

    public void addVpnConfigurationL2tpIpsecPsk(ComponentName admin, String name, String serverAddress,
                                                String l2tpSecret, String ipsecIdentifier, String ipsecPreSharedKey,
                                                String dnsSearchDomains, String dnsServers, String forwardingRoutes,
                                                String username, String password) {
        checkAdmin(context, admin);
        require(name, serverAddress, ipsecPreSharedKey);
        synchronized (vpnNames) {
            vpnNames.add(name);
        }
    }

    public void removeVpnConfiguration(ComponentName admin, String name) {
        checkAdmin(context, admin);
        synchronized (vpnNames) {
            if (!vpnNames.remove(name))
                throw new IllegalArgumentException("no VPN profile " + name);
        }
    }

    public String[] getVpnConfigurationNames() {
        synchronized (vpnNames) {
            return vpnNames.toArray(new String[0]);
        }
    }

    /** A one-time status receiver: the platform's result, 0 for success, else the given failure code. */
    private IntentSender statusReceiver(final String packageName, final int failure, final Object observer) {
        int request;
        synchronized (apns) {
            request = ++lastRequest;
        }
        String action = "com.sonymobile.enterprise.STATUS_" + request;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                c.unregisterReceiver(this);
                boolean ok = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) == PackageInstaller.STATUS_SUCCESS;
                String name = packageName != null ? packageName : intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
                if (observer instanceof InstallObserver)
                    ((InstallObserver) observer).onPackageInstalled(name, ok ? 0 : failure,
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                else
                    ((UninstallObserver) observer).onPackageUninstalled(name, ok ? 0 : failure);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return PendingIntent.getBroadcast(context, request, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    /** Hands the APK file to the platform; 0 when it took it, -2 for a file that isn't there, -1 on failure. */
    public int installPackage(ComponentName admin, boolean onlyCurrentUser, Uri packageUri, InstallObserver observer) {
        checkAdmin(context, admin);
        require(packageUri, observer);
        File apk = new File(packageUri.getPath());
        if (!apk.isFile())
            return -2;
        PackageManager pm = context.getPackageManager();
        PackageInstaller installer = pm.getPackageInstaller();
        try (InputStream in = new FileInputStream(apk)) {
            PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
            PackageInstaller.Session session = installer.openSession(installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)));
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            session.commit(statusReceiver(info == null ? null : info.packageName, -2, observer));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** As above; the silent-install certificate is mandatory here (-3 without it). */
    public int installPackage(ComponentName admin, boolean onlyCurrentUser, Uri packageUri, InstallObserver observer,
                              CertPath certPath) {
        return certPath == null ? -3 : installPackage(admin, onlyCurrentUser, packageUri, observer);
    }

    /** Hands the uninstall to the platform; 0 when it took it, -1 for a package that isn't installed. */
    public int uninstallPackage(ComponentName admin, boolean onlyCurrentUser, String packageName, boolean keepUserData,
                                UninstallObserver observer) {
        checkAdmin(context, admin);
        require(packageName, observer);
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        pm.getPackageInstaller().uninstall(packageName, statusReceiver(packageName, -1, observer));
        return 0;
    }

    public int uninstallPackage(ComponentName admin, boolean onlyCurrentUser, String packageName, boolean keepUserData,
                                UninstallObserver observer, CertPath certPath) {
        return certPath == null ? -3 : uninstallPackage(admin, onlyCurrentUser, packageName, keepUserData, observer);
    }
}

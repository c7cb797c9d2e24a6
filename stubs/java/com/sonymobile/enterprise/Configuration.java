/*
 * Stand-in for the configuration part of Sony's enterprise API (see support/EnterpriseSupport):
 * APNs, e-mail and Exchange accounts, VPN profiles, silent installs and uninstalls. Absent off
 * Sony devices. Each call wants an active device admin (IllegalArgumentException for none,
 * SecurityException for an inactive one). APNs and VPN profiles are kept for the process's life,
 * and so is, for each package installed, whether it was installed for the current user only;
 * accounts go to the AccountManager (with their trust-all-certificates setting as user data),
 * packages to the platform's PackageInstaller, whose result reaches the observer.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sonymobile.enterprise.apninfo.ApnInfo;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Configuration {
    private static final String EMAIL_TYPE = "com.android.email", EAS_TYPE = "com.android.exchange";
    private static final List<ApnInfo> apns = new ArrayList<>();
    private static final Set<String> vpnNames = new LinkedHashSet<>();
    private static final Map<String, Boolean> installedForCurrentUserOnly = new HashMap<>();
    private static final String ACTION_STATUS = "com.sonymobile.enterprise.action.STATUS_";
    private static int lastApnId;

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

    private void addAccount(ComponentName admin, String emailAddress, String type, String password,
                            boolean trustAllCerts) {
        checkAdmin(context, admin);
        Bundle settings = new Bundle();
        settings.putString("trustAllCerts", String.valueOf(trustAllCerts));
        AccountManager.get(context).addAccountExplicitly(new Account(emailAddress, type), password, settings);
    }

    public void addEmailAccount(ComponentName admin, String displayName, String emailAddress, String password,
                                String serviceType, String inLogin, String inServer, int inPort, String inSecurity,
                                String outLogin, String outServer, int outPort, String outSecurity,
                                boolean trustAllCerts, String sMimeCertificateName) {
        require(emailAddress, serviceType, inServer, outServer);
        addAccount(admin, emailAddress, EMAIL_TYPE, password, trustAllCerts);
    }

    public void addEasAccount(ComponentName admin, String displayName, String emailAddress, String username,
                              String password, String domain, String server, int port, String security,
                              boolean trustAllCerts, String smimeCertificateAlias, String clientCertificateAlias,
                              boolean emailSync, boolean contactSync, boolean calendarSync) {
        require(emailAddress, username, server);
        addAccount(admin, emailAddress, EAS_TYPE, password, trustAllCerts);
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

    /** Where the platform sends its result (it fills in the status, so mutable). */
    private IntentSender statusReceiver(String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    /**
     * Hands the APK file to the platform, which reports to the observer (0 installed, -2 refused);
     * returns 0 when the platform took it, -2 for a file that isn't there, -1 on failure.
     */
    public int installPackage(ComponentName admin, boolean onlyCurrentUser, Uri packageUri,
                              final InstallObserver observer) {
        checkAdmin(context, admin);
        require(packageUri, observer);
        File apk = new File(packageUri.getPath());
        if (!apk.isFile())
            return -2;
        PackageManager pm = context.getPackageManager();
        final PackageInstaller installer = pm.getPackageInstaller();
        try (InputStream in = new FileInputStream(apk)) {
            PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
            final String packageName = info == null ? null : info.packageName;
            synchronized (installedForCurrentUserOnly) {
                installedForCurrentUserOnly.put(packageName, onlyCurrentUser);
            }
            final int id = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(id);
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override public void onCreated(int sessionId) { }
                @Override public void onBadgingChanged(int sessionId) { }
                @Override public void onActiveChanged(int sessionId, boolean active) { }
                @Override public void onProgressChanged(int sessionId, float progress) { }
                @Override
                public void onFinished(int sessionId, boolean success) {
                    if (sessionId == id) {
                        installer.unregisterSessionCallback(this);
                        observer.onPackageInstalled(packageName, success ? 0 : -2, null);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
            session.commit(statusReceiver(ACTION_STATUS + "install" + id));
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

    /**
     * Hands the uninstall to the platform, whose result reaches the observer (0 removed, -1 not);
     * returns 0 when the platform took it, -1 for a package that isn't installed.
     */
    public int uninstallPackage(ComponentName admin, boolean onlyCurrentUser, final String packageName,
                                boolean keepUserData, final UninstallObserver observer) {
        checkAdmin(context, admin);
        require(packageName, observer);
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        String action = ACTION_STATUS + "uninstall" + packageName;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                c.unregisterReceiver(this);
                boolean ok = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) == PackageInstaller.STATUS_SUCCESS;
                observer.onPackageUninstalled(packageName, ok ? 0 : -1);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        pm.getPackageInstaller().uninstall(packageName, statusReceiver(action));
        return 0;
    }

    public int uninstallPackage(ComponentName admin, boolean onlyCurrentUser, String packageName, boolean keepUserData,
                                UninstallObserver observer, CertPath certPath) {
        return certPath == null ? -3 : uninstallPackage(admin, onlyCurrentUser, packageName, keepUserData, observer);
    }
}

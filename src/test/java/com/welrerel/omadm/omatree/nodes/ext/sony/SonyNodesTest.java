package com.welrerel.omadm.omatree.nodes.ext.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.quavarel.sony.ConfigurationManager;
import com.quavarel.sony.DevicePoliciesManager;
import com.sonymobile.enterprise.Configuration;
import com.sonymobile.enterprise.DevicePolicies;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.SessionRunner;

import dmserver.DmServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The ./Ext/Sony nodes in sessions against the management-server stand-in, on a Sony device with
 * the app as active admin, each change checked against the Sony stand-in's state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class SonyNodesTest {

    static final String POLICIES = "./Ext/Sony/DevicePolicies/";
    static final String CONFIGURATION = "./Ext/Sony/Configuration/";
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

    /**
     * A fresh process on a device of the given maker: no Sony managers or Sony state yet. With
     * null, the next test (of any class: the sandbox keeps statics) starts with no Sony managers.
     */
    static void device(String manufacturer) {
        if (manufacturer != null)
            ShadowBuild.setManufacturer(manufacturer);
        ReflectionHelpers.setStaticField(ConfigurationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DevicePoliciesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Configuration.class, "lastApnId", 0);
        ((List<?>) ReflectionHelpers.getStaticField(Configuration.class, "apns")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Configuration.class, "installedForCurrentUserOnly")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DevicePolicies.class, "admins")).clear();
    }

    /** The admin's application list (0, 1: run black-, whitelist; 2, 3: installation). */
    static Object applications(ComponentName admin, int list) {
        Map<String, Map<String, Object>> admins = ReflectionHelpers.getStaticField(DevicePolicies.class, "admins");
        return admins.get(admin.flattenToShortString()).get("Applications" + list);
    }

    static String command(String cmd, String uri, String data) {
        return "<" + cmd + "><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + "</Item></" + cmd + ">";
    }

    @Before
    public void sonyDevice() {
        device("Sony");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
    }

    @After
    public void leave() {
        device(null);
    }

    DmServer session(String commands) throws Exception {
        DmServer server = new DmServer("client", "cpass", "server", "spass");
        server.setCommands(commands);
        SessionRunner.run(app, SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass"), 60);
        return server;
    }

    @Test
    public void devicePoliciesAreSetAndReadBack() throws Exception {
        String[] restrictions = { "AutosyncWhenRoaming", "Bluetooth", "Browser", "Camera", "Mail", "NFC",
                "NonMarketAppInstallation", "Roaming", "ScreenCapture", "Settings", "StorageCard", "Tethering",
                "USBMassStorage", "Wifi" };
        StringBuilder commands = new StringBuilder(command("Get", "./Ext/Sony", null)
                + command("Get", "./Ext/Sony/DevicePolicies", null));
        for (String x : restrictions)
            commands.append(command("Replace", POLICIES + "Disable" + x, "1"))
                    .append(command("Get", POLICIES + "Disable" + x, null));
        commands.append(command("Replace", POLICIES + "DisableApplication",
                "allowlist:com.example.a,com.example.b&amp;&amp;block:com.example.c"))
                .append(command("Replace", POLICIES + "DisablePacketFilterRules", "ads.example.com,tracker.example.net"))
                .append(command("Get", POLICIES + "DisablePacketFilterRules", null));

        try (DmServer server = session(commands.toString())) {
            assertEquals("DevicePolicies/Configuration/DummyModule3", server.result("./Ext/Sony"));
            assertEquals("DisableApplication/DisableAutosyncWhenRoaming/DisableBluetooth/DisableBrowser/DisableCamera"
                    + "/DisableMail/DisableNFC/DisableNonMarketAppInstallation/DisablePacketFilterRules/DisableRoaming"
                    + "/DisableScreenCapture/DisableSettings/DisableStorageCard/DisableTethering/DisableUSBMassStorage"
                    + "/DisableWifi", server.result("./Ext/Sony/DevicePolicies"));
            for (String x : restrictions) {
                assertEquals(x, "200", server.status("Replace", POLICIES + "Disable" + x));
                assertEquals(x, "1", server.result(POLICIES + "Disable" + x));
            }
            DevicePolicies sony = new DevicePolicies(app);
            assertTrue(sony.isWifiDisabled(admin));
            assertEquals(2, sony.getBluetoothPermission(admin));
            assertTrue(app.getSystemService(DevicePolicyManager.class).getCameraDisabled(admin));

            assertEquals("200", server.status("Replace", POLICIES + "DisableApplication"));
            assertEquals(Arrays.asList("com.example.a", "com.example.b"), applications(admin, 1));
            assertEquals(Arrays.asList("com.example.a", "com.example.b"), applications(admin, 3));
            assertEquals(Arrays.asList("com.example.c"), applications(admin, 0));
            assertEquals(Arrays.asList("com.example.c"), applications(admin, 2));

            assertEquals("200", server.status("Replace", POLICIES + "DisablePacketFilterRules"));
            assertEquals("ads.example.com,*\r\ntracker.example.net,*", server.result(POLICIES + "DisablePacketFilterRules"));
        }
    }

    @Test
    public void configurationAddsAnApnAndAnEmailAccountAndInstallsAndUninstallsApplications() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("20801");
        PackageInfo user = new PackageInfo();
        user.packageName = "com.example.user";
        shadowOf(app.getPackageManager()).installPackage(user);
        // an APK downloaded earlier into the app's files, where the Sony API installs from
        try (InputStream in = SonyNodesTest.class.getResourceAsStream("/delivered.apk")) {
            Files.write(new File(app.getFilesDir(), "delivered.apk").toPath(), in.readAllBytes());
        }
        StringBuilder email = new StringBuilder();
        String[] settings = { "displayName", "Jo", "emailAddress", "jo@example.com", "password", "secret",
                "serviceType", "imap", "inLogin", "jo", "inServer", "imap.example.com", "inPort", "993", "inSecurity", "ssl",
                "outLogin", "jo", "outServer", "smtp.example.com", "outPort", "465", "outSecurity", "ssl", "trustAllCerts", "true" };
        for (int i = 0; i < settings.length; i += 2)
            email.append(command("Add", CONFIGURATION + "Email/" + settings[i], settings[i + 1]));

        try (DmServer server = session(command("Get", "./Ext/Sony/Configuration", null)
                + command("Add", CONFIGURATION + "Apn/ApnName", "internet.example")
                + command("Add", CONFIGURATION + "Apn/Name", "Office")
                + command("Exec", CONFIGURATION + "Apn", null)
                + command("Get", CONFIGURATION + "Apn/List", null)
                + command("Get", CONFIGURATION + "Apn/1/ApnName", null)
                + command("Delete", CONFIGURATION + "Application/com.example.user", null)
                + command("Add", CONFIGURATION + "Application/fileName", "delivered.apk")
                + command("Add", CONFIGURATION + "Application/onlyCurrentUser", "false")
                + command("Exec", CONFIGURATION + "Application", null)
                + email + command("Exec", CONFIGURATION + "Email", null))) {
            assertEquals(new HashSet<>(Arrays.asList("Apn", "Application", "Email", "Exchange", "Vpn")),
                    new HashSet<>(Arrays.asList(server.result("./Ext/Sony/Configuration").split("/"))));
            assertEquals("200", server.status("Add", CONFIGURATION + "Apn/ApnName"));
            assertEquals("200", server.status("Exec", CONFIGURATION + "Apn"));
            JSONObject apn = new JSONObject(server.result(CONFIGURATION + "Apn/List")).getJSONObject("1");
            assertEquals("internet.example", apn.getString("ApnName"));
            assertEquals("Office", apn.getString("Name"));
            assertEquals("208", apn.getString("Mcc"));
            assertEquals("internet.example", server.result(CONFIGURATION + "Apn/1/ApnName"));

            assertEquals("200", server.status("Delete", CONFIGURATION + "Application/com.example.user"));
            assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller())
                    .getLastUninstalledStatusReceiver("com.example.user"));

            // both run on threads of their own: installed for every user, and the account trusts
            // all certificates as the server set
            assertEquals("200", server.status("Exec", CONFIGURATION + "Application"));
            assertEquals("200", server.status("Exec", CONFIGURATION + "Email"));
            Map<String, Boolean> installs = ReflectionHelpers.getStaticField(Configuration.class, "installedForCurrentUserOnly");
            Account jo = new Account("jo@example.com", "com.android.email");
            AccountManager accounts = AccountManager.get(app);
            for (int i = 0; i < 250 && !(installs.containsKey("com.example.delivered")
                    && Arrays.asList(accounts.getAccounts()).contains(jo)); i++)
                Thread.sleep(20);
            assertEquals(false, installs.get("com.example.delivered"));
            assertEquals("true", accounts.getUserData(jo, "trustAllCerts"));
        }
    }
}

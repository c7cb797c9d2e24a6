package com.welrerel.omadm.omatree.nodes.ext.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.quavarel.device.functions.KnoxDevice;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.db.Profile;

import dmserver.DmServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The management server drives Knox through ./Ext/Samsung in OMA-DM sessions on a Samsung device
 * (MobitSync runs each session as Session does); each change is checked in the Knox stand-in's
 * state. Tests begin behind the Knox licence check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class SamsungSessionTest
{
    @After
    public void freshProcess()
    {
        KnoxDevice.fresh();
    }

    private static final String POLICY = "./Ext/Samsung/Policy/";

    private static String cmd(String name, String uri, String data)
    {
        return "<" + name + "><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + "</Item></" + name + ">";
    }

    private static String replaceAndGet(String uri, String data)
    {
        return cmd("Replace", uri, data) + cmd("Get", uri, null);
    }

    @Test
    public void serverDrivesKnoxThroughTheTree() throws Exception
    {
        KnoxDevice.of("samsung");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        new ActivationPreferences(app).setSamsungSafeStatus(true);
        PackageInfo games = new PackageInfo();
        games.packageName = "com.example.games";
        shadowOf(app.getPackageManager()).installPackage(games);

        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass");
            EnterpriseDeviceManager knox = EnterpriseDeviceManager.getInstance(app);
            RestrictionPolicy r = knox.getRestrictionPolicy();
            Map<String, Supplier<Boolean>> leaves = new LinkedHashMap<>();
            leaves.put("Restrictions/AllowBluetooth", () -> r.isBluetoothEnabled(false));
            leaves.put("Restrictions/AllowCamera", () -> r.isCameraEnabled(false));
            leaves.put("Restrictions/AllowClipboard", () -> r.isClipboardAllowed(false));
            leaves.put("Restrictions/AllowCloudBackup", () -> r.isBackupAllowed(false));
            leaves.put("Restrictions/AllowFactoryReset", r::isFactoryResetAllowed);
            leaves.put("Restrictions/AllowGoogleCrashReport", r::isGoogleCrashReportAllowed);
            leaves.put("Restrictions/AllowNFC", () -> knox.getNfcPolicy().isNFCStateChangeAllowed());
            leaves.put("Restrictions/AllowScreenShot", () -> r.isScreenCaptureEnabled(false));
            leaves.put("Restrictions/AllowSdCard", r::isSdCardEnabled);
            leaves.put("Restrictions/AllowSettings", () -> r.isSettingsChangesAllowed(false));
            leaves.put("Restrictions/AllowUsbHostStorage", () -> r.isUsbMediaPlayerAvailable(false));
            leaves.put("Restrictions/AllowWiFi", () -> r.isWiFiEnabled(false));
            leaves.put("Restrictions/AllowWifiTethering", r::isWifiTetheringEnabled);
            leaves.put("Roaming/AllowAutoSync", () -> knox.getRoamingPolicy().isRoamingSyncEnabled());
            leaves.put("Roaming/AllowData", () -> knox.getRoamingPolicy().isRoamingDataEnabled());
            leaves.put("Roaming/AllowPush", () -> knox.getRoamingPolicy().isRoamingPushEnabled());
            leaves.put("Browser/AllowJavascript", () -> knox.getBrowserPolicy().getJavaScriptSetting());
            leaves.put("Browser/AllowAutoFill", () -> knox.getBrowserPolicy().getAutoFillSetting());
            leaves.put("Browser/AllowForceFraudWarning", () -> knox.getBrowserPolicy().getForceFraudWarningSetting());
            leaves.put("Browser/AllowPopups", () -> knox.getBrowserPolicy().getPopupsSetting());
            leaves.put("Browser/AcceptCookies", () -> knox.getBrowserPolicy().getCookiesSetting());
            StringBuilder commands = new StringBuilder(cmd("Get", "./Ext/Samsung", null) + cmd("Get", "./Ext/Samsung/Policy", null)
                    + cmd("Get", "./Ext/Samsung/Management", null));
            for (String leaf : leaves.keySet())
                commands.append(replaceAndGet(POLICY + leaf, "0"));
            server.setCommands(commands
                    + replaceAndGet("./Ext/Samsung/Management/Security/AllowInternalStorageEncryption", "1")
                    + cmd("Add", POLICY + "Password/BiometricEnable", "1") + cmd("Get", POLICY + "Password/BiometricEnable", null)
                    + cmd("Add", POLICY + "Apns/1", null) + cmd("Add", POLICY + "Apns/1/Name", "Office")
                    + cmd("Add", POLICY + "Apns/1/ApnName", "internet")
                    + cmd("Replace", POLICY + "ApplicationControl/BlackList", "com.example.games")
                    + cmd("Add", POLICY + "Firewall/UrlFilters/1", "ads.example.com")
                    + cmd("Exec", POLICY + "Firewall/UrlFilters", null) + cmd("Get", POLICY + "Firewall/UrlFilters", null));
            assertTrue(new MobitSync(app, profile).execute());

            String sdkVersion = null;
            for (Element replace : server.received("Replace"))
                if (replace.getTextContent().contains("./DevEnterprise/EnterpriseSdkVersion"))
                    sdkVersion = replace.getElementsByTagName("Data").item(0).getTextContent();
            assertEquals("ENTERPRISE_SDK_VERSION_5_9", sdkVersion);
            assertEquals("EnterpriseInfo/Management/Policy", server.result("./Ext/Samsung"));
            assertEquals("Security", server.result("./Ext/Samsung/Management"));
            assertEquals("Apns/ApplicationControl/Browser/DeviceSettings/Emails/ExchangeEmail/Firewall/Password/Restrictions"
                    + "/Roaming/Vpns/WifiControl",
                    server.result("./Ext/Samsung/Policy"));
            for (Map.Entry<String, Supplier<Boolean>> leaf : leaves.entrySet()) {
                assertEquals(leaf.getKey(), "200", server.status("Replace", POLICY + leaf.getKey()));
                assertEquals(leaf.getKey(), "0", server.result(POLICY + leaf.getKey()));
                assertFalse(leaf.getKey(), leaf.getValue().get());
            }
            assertEquals("1", server.result("./Ext/Samsung/Management/Security/AllowInternalStorageEncryption"));
            // the Password leaf is set by Add (its Replace answers 0)
            assertEquals("200", server.status("Add", POLICY + "Password/BiometricEnable"));
            assertEquals("1", server.result(POLICY + "Password/BiometricEnable"));
            assertTrue(knox.getPasswordPolicy().isBiometricAuthenticationEnabled(3));
            assertEquals("ads.example.com", server.result(POLICY + "Firewall/UrlFilters").trim());

            assertTrue(knox.getDeviceSecurityPolicy().isInternalStorageEncrypted());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getApplicationEnabledSetting("com.example.games"));

            // The APN added in the first session is listed and made preferred in the next.
            server.setCommands(cmd("Get", POLICY + "Apns", null) + cmd("Exec", POLICY + "Apns/PreferredApn/1", null)
                    + cmd("Get", POLICY + "Apns/PreferredApn", null) + cmd("Get", POLICY + "Apns/1/ApnName", null)
                    + cmd("Get", POLICY + "Apns/1/Name", null));
            assertTrue(new MobitSync(app, profile).execute());
            assertEquals("1", server.result(POLICY + "Apns"));
            assertEquals("200", server.status("Exec", POLICY + "Apns/PreferredApn/1"));
            assertEquals("1", server.result(POLICY + "Apns/PreferredApn"));
            assertEquals("internet", server.result(POLICY + "Apns/1/ApnName"));
            assertEquals("Office", server.result(POLICY + "Apns/1/Name"));
        }
    }
}

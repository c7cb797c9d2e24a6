package com.welrerel.omadm.omatree.nodes.ext.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.quavarel.device.functions.KnoxDevice;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The ./Ext/Samsung nodes through OmaTreeEngine on a Samsung device, one test per node, each
 * change checked against the Knox stand-in's state. Tests begin behind the Knox licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungNodesTest
{
    private static final String POLICY = "./Ext/Samsung/Policy/";
    private final Application app = RuntimeEnvironment.getApplication();
    private OmaTreeEngine engine;
    private EnterpriseDeviceManager knox;

    private void device(String manufacturer)
    {
        KnoxDevice.of(manufacturer);
        engine = new OmaTreeEngine(app, null);
    }

    @Before
    public void samsungDevice()
    {
        device("samsung");
        knox = EnterpriseDeviceManager.getInstance(app);
    }

    private String get(String uri) throws Exception
    {
        OmaTreeItem item = engine.GetNode(uri);
        return item == null ? null : item.Data;
    }

    private int replace(String uri, String data)
    {
        return engine.ReplaceNode(new OmaTreeItem(uri, "chr", null, data));
    }

    private int add(String uri, String data)
    {
        return engine.AddNode(new OmaTreeItem(uri, "chr", null, data));
    }

    /** Replace 0 then 1 on each leaf: the Get and the Knox state follow. */
    private void replaceAndReadBack(String node, Map<String, Supplier<Boolean>> leaves) throws Exception
    {
        for (Map.Entry<String, Supplier<Boolean>> leaf : leaves.entrySet()) {
            String uri = POLICY + node + "/" + leaf.getKey();
            assertEquals(uri, 200, replace(uri, "0"));
            assertEquals(uri, "0", get(uri));
            assertFalse(uri, leaf.getValue().get());
            assertEquals(uri, 200, replace(uri, "1"));
            assertEquals(uri, "1", get(uri));
            assertTrue(uri, leaf.getValue().get());
        }
    }

    @Test
    public void listingsNameTheirChildren() throws Exception
    {
        assertEquals("Management/Policy", get("./Ext/Samsung"));
        assertEquals("Security", get("./Ext/Samsung/Management"));
        assertEquals("Apns/ApplicationControl/Browser/DeviceSettings/Firewall/Password/Restrictions/Roaming",
                get("./Ext/Samsung/Policy"));
    }

    @Test
    public void restrictions() throws Exception
    {
        RestrictionPolicy r = knox.getRestrictionPolicy();
        Map<String, Supplier<Boolean>> leaves = new LinkedHashMap<>();
        leaves.put("AllowBluetooth", () -> r.isBluetoothEnabled(false));
        leaves.put("AllowCamera", () -> r.isCameraEnabled(false));
        leaves.put("AllowClipboard", () -> r.isClipboardAllowed(false));
        leaves.put("AllowCloudBackup", () -> r.isBackupAllowed(false));
        leaves.put("AllowFactoryReset", r::isFactoryResetAllowed);
        leaves.put("AllowGoogleCrashReport", r::isGoogleCrashReportAllowed);
        leaves.put("AllowNFC", () -> knox.getNfcPolicy().isNFCStateChangeAllowed());
        leaves.put("AllowScreenShot", () -> r.isScreenCaptureEnabled(false));
        leaves.put("AllowSdCard", r::isSdCardEnabled);
        leaves.put("AllowSettings", () -> r.isSettingsChangesAllowed(false));
        leaves.put("AllowUsbHostStorage", () -> r.isUsbMediaPlayerAvailable(false));
        leaves.put("AllowWiFi", () -> r.isWiFiEnabled(false));
        leaves.put("AllowWifiTethering", r::isWifiTetheringEnabled);
        replaceAndReadBack("Restrictions", leaves);
    }

    @Test
    public void roaming() throws Exception
    {
        Map<String, Supplier<Boolean>> leaves = new LinkedHashMap<>();
        leaves.put("AllowAutoSync", () -> knox.getRoamingPolicy().isRoamingSyncEnabled());
        leaves.put("AllowData", () -> knox.getRoamingPolicy().isRoamingDataEnabled());
        leaves.put("AllowPush", () -> knox.getRoamingPolicy().isRoamingPushEnabled());
        replaceAndReadBack("Roaming", leaves);
    }

    @Test
    public void browser() throws Exception
    {
        Map<String, Supplier<Boolean>> leaves = new LinkedHashMap<>();
        leaves.put("AllowJavascript", () -> knox.getBrowserPolicy().getJavaScriptSetting());
        leaves.put("AllowAutoFill", () -> knox.getBrowserPolicy().getAutoFillSetting());
        leaves.put("AllowForceFraudWarning", () -> knox.getBrowserPolicy().getForceFraudWarningSetting());
        leaves.put("AllowPopups", () -> knox.getBrowserPolicy().getPopupsSetting());
        leaves.put("AcceptCookies", () -> knox.getBrowserPolicy().getCookiesSetting());
        replaceAndReadBack("Browser", leaves);
    }

    @Test
    public void password() throws Exception
    {
        Map<String, Supplier<Boolean>> leaves = new LinkedHashMap<>();
        leaves.put("BiometricEnable", () -> knox.getPasswordPolicy().isBiometricAuthenticationEnabled(3));
        replaceAndReadBack("Password", leaves);
    }

    @Test
    public void managementSecurity() throws Exception
    {
        String security = "./Ext/Samsung/Management/Security/";
        assertEquals(200, replace(security + "AllowInternalStorageEncryption", "1"));
        assertEquals("1", get(security + "AllowInternalStorageEncryption"));
        assertEquals("0", get(security + "AllowExternalStorageEncryption"));
        assertTrue(knox.getDeviceSecurityPolicy().isInternalStorageEncrypted());
        assertEquals(200, replace(security + "AllowExternalStorageEncryption", "1"));
        assertTrue(knox.getDeviceSecurityPolicy().isExternalStorageEncrypted());
        assertEquals(200, replace(security + "AllowAdminRemove", "0"));
        assertEquals("0", get(security + "AllowAdminRemove"));
        assertFalse(knox.getAdminRemovable());
        assertEquals(405, add(security + "AllowAdminRemove", "1"));
    }

    @Test
    public void apnAddedIsListedAndBecomesPreferred() throws Exception
    {
        String apns = POLICY + "Apns";
        OmaTreeItem[] items = {
                new OmaTreeItem(apns + "/1", "node", null, null),
                new OmaTreeItem(apns + "/1/Name", "chr", null, "Office"),
                new OmaTreeItem(apns + "/1/Mcc", "chr", null, "208"),
                new OmaTreeItem(apns + "/1/Mmsc", "chr", null, "http://mms.example.net"),
        };
        for (OmaTreeItem item : items)
            assertEquals(200, engine.AddNode(item));
        for (OmaTreeItem item : items)
            engine.CommitAdd(item);

        String id = get(apns + "/LastAddedId");
        assertEquals("/" + id, get(apns));
        assertEquals("Office", get(apns + "/" + id + "/ApnName"));
        assertEquals("http://mms.example.net", get(apns + "/" + id + "/Mmsc"));
        assertEquals("-1", get(apns + "/PreferredApn"));
        assertEquals(200, engine.ExecuteNode(apns + "/PreferredApn/" + id));
        assertEquals(id, get(apns + "/PreferredApn"));
        assertEquals(Long.parseLong(id), knox.getApnSettingsPolicy().getPreferredApnSettings().id);
        assertEquals(200, engine.DeleteNode(apns + "/" + id));
        assertEquals("", get(apns));
    }

    @Test
    public void applicationControlBlackListDisablesPackages() throws Exception
    {
        PackageManager pm = app.getPackageManager();
        for (String pkg : new String[] { "com.example.games", "com.example.mail" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(pm).installPackage(info);
        }
        String control = POLICY + "ApplicationControl/";
        assertEquals(200, replace(control + "BlackList", "com.example.games"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.games"));
        assertEquals("0", get(control + "Packages/com.example.games/Allow"));
        assertEquals("1", get(control + "Packages/com.example.mail/Allow"));

        assertEquals(200, replace(control + "Packages/com.example.mail/Allow", "0"));
        assertEquals("0", get(control + "Packages/com.example.mail/Allow"));
        assertEquals(200, replace(control + "BlackList", ""));
        assertEquals("1", get(control + "Packages/com.example.games/Allow"));
        assertEquals("1", get(control + "Packages/com.example.mail/Allow"));
    }

    @Test
    public void firewallUrlFiltersAddedAndExecutedReadBack() throws Exception
    {
        String firewall = POLICY + "Firewall/";
        assertEquals(200, add(firewall + "UrlFilters/1", "ads.example.com"));
        assertEquals(200, add(firewall + "UrlFilters/2", "tracker.example.net"));
        assertEquals(200, engine.ExecuteNode(firewall + "UrlFilters"));
        assertEquals("ads.example.com\r\ntracker.example.net\r\n", get(firewall + "UrlFilters"));
        assertEquals(200, replace(firewall + "EnableFilters", "1"));
        assertEquals("1", get(firewall + "EnableFilters"));
        assertTrue(knox.getFirewall().isFirewallEnabled());
        assertEquals(200, engine.DeleteNode(firewall + "UrlFilters"));
        assertTrue(knox.getFirewall().getDomainFilterRules(null).isEmpty());
    }

    @Test
    public void deviceSettingsNfcAndGlobalProxy() throws Exception
    {
        String settings = POLICY + "DeviceSettings/";
        assertEquals(200, replace(settings + "AllowNFC", "0"));
        assertEquals("0", get(settings + "AllowNFC"));
        assertFalse(knox.getNfcPolicy().isNFCStateChangeAllowed());

        assertEquals("0", get(settings + "GlobalProxy"));
        assertEquals(200, add(settings + "GlobalProxy/Hostname", "proxy.example.com"));
        assertEquals(200, add(settings + "GlobalProxy/PortNumber", "3128"));
        assertEquals(200, engine.ExecuteNode(settings + "GlobalProxy"));
        engine.ClearAllCache();
        assertEquals("1", get(settings + "GlobalProxy"));
        assertEquals("proxy.example.com", get(settings + "GlobalProxy/Hostname"));
        assertEquals("3128", get(settings + "GlobalProxy/PortNumber"));
    }

    @Test
    public void devEnterpriseGivesSdkVersionNameWhenMarkedSafe() throws Exception
    {
        new ActivationPreferences(app).setSamsungSafeStatus(true);
        assertEquals("ENTERPRISE_SDK_VERSION_5_9", get("./DevEnterprise/EnterpriseSdkVersion"));
        assertEquals("samsung", get("./DevEnterprise/EnterpriseManufacturer"));
        new ActivationPreferences(app).setSamsungSafeStatus(false);
        assertEquals("", get("./DevEnterprise/EnterpriseSdkVersion"));
    }

    @Test
    public void anotherMakerReachesNoKnox() throws Exception
    {
        device("Google");
        new ActivationPreferences(app).setSamsungSafeStatus(true);
        assertNull(get("./DevEnterprise/EnterpriseSdkVersion"));
        assertThrows(Exception.class, () -> get(POLICY + "Restrictions/AllowCamera"));
        assertThrows(Exception.class, () -> replace(POLICY + "Restrictions/AllowCamera", "0"));
        ShadowBuild.setManufacturer("samsung");
        assertTrue(knox.getRestrictionPolicy().isCameraEnabled(false));
    }
}

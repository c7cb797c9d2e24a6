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
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;


/**
 * The rules under ./Ext/Samsung through OmaTreeEngine on a Samsung device (the session test runs
 * the Replace/Get leaves), each change checked against the Knox stand-in's state. Tests begin
 * behind the Knox licence check.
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

    @After
    public void freshProcess()
    {
        KnoxDevice.fresh();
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
    public void apnKeepsTheServersMmscAndIsDeleted() throws Exception
    {
        String apns = POLICY + "Apns";
        OmaTreeItem[] items = {
                new OmaTreeItem(apns + "/1", "node", null, null),
                new OmaTreeItem(apns + "/1/Name", "chr", null, "Office"),
                new OmaTreeItem(apns + "/1/Mmsc", "chr", null, "http://mms.example.net"),
        };
        for (OmaTreeItem item : items)
            assertEquals(200, engine.AddNode(item));
        for (OmaTreeItem item : items)
            engine.CommitAdd(item);

        String id = get(apns + "/LastAddedId");
        assertEquals("http://mms.example.net", get(apns + "/" + id + "/Mmsc"));
        assertEquals("-1", get(apns + "/PreferredApn"));
        assertEquals(401, engine.ExecuteNode(apns + "/PreferredApn/99"));
        assertEquals(200, engine.DeleteNode(apns + "/" + id));
        assertEquals("", get(apns));
        assertEquals(401, engine.DeleteNode(apns + "/" + id));
    }

    @Test
    public void applicationControlPackageAllowFollowsItsValue() throws Exception
    {
        PackageManager pm = app.getPackageManager();
        for (String pkg : new String[] { "com.example.games", "com.example.mail" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(pm).installPackage(info);
        }
        String control = POLICY + "ApplicationControl/";
        assertEquals(200, replace(control + "Packages/com.example.mail/Allow", "0"));
        assertEquals("0", get(control + "Packages/com.example.mail/Allow"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting("com.example.mail"));
        assertEquals("1", get(control + "Packages/com.example.games/Allow"));
        assertEquals(200, replace(control + "BlackList", "com.example.games"));
        // An empty black list enables every package again.
        assertEquals(200, replace(control + "BlackList", ""));
        assertEquals("1", get(control + "Packages/com.example.games/Allow"));
        assertEquals("1", get(control + "Packages/com.example.mail/Allow"));
    }

    @Test
    public void aFlagThatIsNotANumberAnswers400() throws Exception
    {
        assertEquals(400, replace(POLICY + "ApplicationControl/AllowYouTube", "yes"));
        assertEquals(400, replace(POLICY + "Roaming/AllowData", null));
        assertEquals(400, replace("./Ext/Samsung/Management/Security/AllowAdminRemove", "on"));
    }

    @Test
    public void firewallFiltersEnabledAndCleared() throws Exception
    {
        String firewall = POLICY + "Firewall/";
        assertEquals(200, add(firewall + "UrlFilters/1", "ads.example.com"));
        assertEquals(200, add(firewall + "UrlFilters/2", "tracker.example.net"));
        assertEquals(200, engine.ExecuteNode(firewall + "UrlFilters"));
        assertEquals("ads.example.com\r\ntracker.example.net\r\n", get(firewall + "UrlFilters"));
        assertEquals(200, replace(firewall + "EnableFilters", "1"));
        // the value already set is no failure
        assertEquals(200, replace(firewall + "EnableFilters", "1"));
        assertEquals("1", get(firewall + "EnableFilters"));
        assertTrue(knox.getFirewall().isFirewallEnabled());
        assertEquals(200, engine.DeleteNode(firewall + "UrlFilters"));
        assertTrue(knox.getFirewall().getDomainFilterRules(null).isEmpty());
        assertEquals("", get(firewall + "UrlFilters"));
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

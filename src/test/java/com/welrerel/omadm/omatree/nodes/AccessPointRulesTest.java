package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the ./AP and ./Ext/MMS jobs rest on, through OmaTreeEngine: WEP keys and the g_/w_
 * id prefixes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessPointRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private OmaTreeEngine engine;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("20801");
        wifiManager.setWifiEnabled(true);
        engine = new OmaTreeEngine(app, null);
    }

    private String get(String uri) throws Exception {
        OmaTreeItem item = engine.GetNode(uri);
        return item == null ? null : item.Data;
    }

    /** Adds then commits, as a Sequence does; returns ./AP/LastId. */
    private String add(String node, String... leafData) throws Exception {
        List<OmaTreeItem> items = new ArrayList<>();
        items.add(new OmaTreeItem(node, "node", null, null));
        for (int i = 0; i < leafData.length; i += 2)
            items.add(new OmaTreeItem(node + "/" + leafData[i], "chr", null, leafData[i + 1]));
        for (OmaTreeItem item : items)
            assertEquals(200, engine.AddNode(item));
        for (OmaTreeItem item : items)
            engine.CommitAdd(item);
        return get("./AP/LastId");
    }

    @Test
    public void wepKeysOfHexLengthStayBareAndOthersAreQuoted() throws Exception {
        String ascii = add("./AP/a", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "lab",
                "NAPDef/1/WLAN/1/SecurityMode", "WEP", "NAPDef/1/WLAN/1/WEPKey/1/Data", "abcde");
        String hex = add("./AP/h", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "lab2",
                "NAPDef/1/WLAN/1/SecurityMode", "WEP", "NAPDef/1/WLAN/1/WEPKey/1/Data", "0123456789");

        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        assertEquals("\"abcde\"", configured.get(0).wepKeys[0]);
        assertEquals("0123456789", configured.get(1).wepKeys[0]);
        assertTrue(configured.get(0).allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
        assertEquals("abcde", get("./AP/" + ascii + "/NAPDef/1/WLAN/1/WEPKey/1/Data"));
        assertEquals("WEP", get("./AP/" + ascii + "/NAPDef/1/WLAN/1/SecurityMode"));
        assertEquals("0123456789", get("./AP/" + hex + "/NAPDef/1/WLAN/1/WEPKey/1/Data"));
    }

    @Test
    public void idPrefixesNameTheKindOfEntry() throws Exception {
        String apn = add("./AP/x", "NAPDef/1/NAPAddr", "internet.op", "NAPDef/1/Bearer/1/BearerL", "GSM-GPRS");
        String wlan = add("./AP/y", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "office");
        engine.AddNode(new OmaTreeItem("./Ext/MMS/Connections/m", "node", null, null));
        engine.CommitAdd(new OmaTreeItem("./Ext/MMS/Connections/m", "node", null, null));

        assertTrue(apn.matches("g_\\d+"));
        assertTrue(wlan.matches("w_\\d+"));
        // MMS APNs are not access points
        assertEquals(apn + "/" + wlan, get("./AP"));
        assertEquals("GSM-GPRS", get("./AP/" + apn + "/NAPDef/1/Bearer/1/BearerL"));
        assertEquals("WLAN", get("./AP/" + wlan + "/NAPDef/1/Bearer/1/BearerL"));

        assertEquals(200, engine.ReplaceNode(new OmaTreeItem("./AP/NAPPreferred", "chr", null, apn)));
        assertEquals(apn, get("./AP/NAPPreferred"));
        assertEquals(500, engine.DeleteNode("./AP/z_" + apn.substring(2)));
        assertEquals(500, engine.ReplaceNode(new OmaTreeItem("./AP/z_1/NAPDef/1/Name", "chr", null, "n")));
    }
}

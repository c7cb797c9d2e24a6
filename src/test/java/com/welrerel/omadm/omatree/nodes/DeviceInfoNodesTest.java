package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The device-information nodes through OmaTreeEngine, one test per node family, each value
 * against what the Robolectric device reports (listings, Bluetooth, Wi-Fi, CrashReport and
 * LoggerData in DeviceInfoSessionTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoNodesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OmaTreeEngine engine;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        engine = new OmaTreeEngine(app, null);
    }

    private String get(String uri) throws Exception {
        OmaTreeItem item = engine.GetNode(uri);
        return item == null ? null : item.Data;
    }

    private int replace(String uri, String data) {
        return engine.ReplaceNode(new OmaTreeItem(uri, "chr", null, data));
    }

    @Test
    public void standardTree() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("490154203237518");

        assertEquals("Acme", get("./DevInfo/Man"));
        assertEquals("Phone 9", get("./DevInfo/Mod"));
        assertEquals("IMEI:490154203237518", get("./DevInfo/DevId"));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, get("./DevInfo/DmV"));
        assertEquals(Build.VERSION.INCREMENTAL, get("./DevDetail/SwV"));
        assertEquals("android", get("./DevDetail/DevTyp"));
        assertNull(get("./DevInfo/Unknown"));
        assertEquals(405, replace("./DevInfo/Man", "x"));
        // A path with "samsung" in an app id is not the Samsung subtree.
        assertEquals("EnterpriseInfo/Management/Policy", get("./Ext/Samsung"));
    }

    @Test
    public void extDevInfoReportsBatteryStorageMemoryAndOperators() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("20801");
        shadowOf(tm).setSimOperator("20810");

        assertEquals("57", get("./Ext/DevInfo/Battery/Level"));
        assertEquals("" + BatteryManager.BATTERY_STATUS_CHARGING, get("./Ext/DevInfo/Battery/State"));
        assertEquals("Li-ion", get("./Ext/DevInfo/Battery/Technology"));
        assertEquals("31.5", get("./Ext/DevInfo/Battery/Temperature"));
        assertEquals("4100", get("./Ext/DevInfo/Battery/Voltage"));
        long block = new android.os.StatFs(Environment.getDataDirectory().getPath()).getBlockSizeLong();
        assertEquals("" + 1000 * block, get("./Ext/DevInfo/Hardware/PhoneMemory/Size"));
        assertEquals("" + 750 * block, get("./Ext/DevInfo/Hardware/PhoneMemory/Usage"));
        assertTrue(Long.parseLong(get("./Ext/DevInfo/Hardware/RAM/Size")) > 0);
        assertTrue(get("./Ext/DevInfo/Hardware/CPU/Usage") != null);
        assertEquals(Build.VERSION.RELEASE, get("./Ext/DevInfo/OS/Release"));
        assertEquals("208", get("./Ext/DevInfo/RegisteredMCC"));
        assertEquals("01", get("./Ext/DevInfo/RegisteredMNC"));
        assertEquals("208", get("./Ext/DevInfo/SimMCC"));
        assertEquals("10", get("./Ext/DevInfo/SimMNC"));
        assertTrue(get("./Ext/DevInfo/DateTime/DeviceTime").matches("\\d\\d:\\d\\d:\\d\\d"));
        assertNull(get("./Ext/DevInfo/Battery/Unknown"));
    }

    @Test
    public void networkAndSim() throws Exception {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperatorName("Orangina");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(tm).setIsNetworkRoaming(true);
        shadowOf(tm).setSimSerialNumber("8933010000000000001");

        assertEquals("Orangina", get("./Ext/Network/OperatorName"));
        assertEquals("GSM", get("./Ext/Network/PhoneType"));
        assertEquals("" + TelephonyManager.NETWORK_TYPE_UMTS, get("./Ext/Network/NetworkType"));
        assertEquals("1", get("./Ext/Network/RoamingState"));
        assertEquals("99;asu", get("./Ext/Network/SignalStrength"));
        // an unknown asu on LTE stays unknown
        shadowOf(tm).setSignalStrength(new SignalStrength());
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("99", get("./Ext/Network/SignalStrength"));
        assertEquals(200, replace("./Ext/Network/RoamingDataState", "1"));
        assertEquals("1", get("./Ext/Network/RoamingDataState"));
        assertEquals(405, replace("./Ext/Network/OperatorName", "x"));
        assertEquals("8933010000000000001", get("./Ext/SIM/ICCID"));
    }

    @Test
    public void netstatListsTheSocketsOfProcNet() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // two closed connections wait in TIME_WAIT, rows with no socket inode and uid 0
            for (int i = 0; i < 2; i++)
                try (Socket client = new Socket(socket.getInetAddress(), socket.getLocalPort()); Socket accepted = socket.accept()) {
                    client.close();
                }
            String mine = null;
            String[] ids = get("./Ext/NetStat").split("/");
            assertEquals(ids.length, new HashSet<>(Arrays.asList(ids)).size());
            for (String id : ids)
                if (get("./Ext/NetStat/" + id + "/LocalPort").equals("" + socket.getLocalPort()))
                    mine = id;
            assertEquals("127.0.0.1", get("./Ext/NetStat/" + mine + "/LocalIP"));
            assertEquals("0.0.0.0", get("./Ext/NetStat/" + mine + "/RemoteIP"));
            assertEquals("0", get("./Ext/NetStat/" + mine + "/RemotePort"));
        }
    }
}

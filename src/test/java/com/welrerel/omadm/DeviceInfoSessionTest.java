package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.omatree.OmaTreeNode;

import dmserver.DmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * One session against the management-server stand-in reads the device through the
 * device-information nodes and switches its radios. MobitSync runs it as Session does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class DeviceInfoSessionTest {

    private static String get(String uri) {
        return "<Get><Item><Target><LocURI>" + uri + "</LocURI></Target></Item></Get>";
    }

    private static String replace(String uri, String data) {
        return "<Replace><Item><Target><LocURI>" + uri + "</LocURI></Target><Data>" + data + "</Data></Item></Replace>";
    }

    @Test
    public void aSessionReadsTheDeviceAndSwitchesItsRadios() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("20801");
        shadowOf(tm).setNetworkOperatorName("Orangina");
        shadowOf(tm).setSimSerialNumber("8933010000000000001");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 500, 400);
        long block = new StatFs(Environment.getDataDirectory().getPath()).getBlockSizeLong();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        File crash = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/crash_report.log");
        crash.getParentFile().mkdirs();
        // exactly the 2 MiB the node sends whole
        String report = "crash text" + "x".repeat(2 * 1024 * 1024 - 10);
        try (FileWriter w = new FileWriter(crash)) {
            w.write(report);
        }
        // a log grown past its 14 MiB bound, in numbered lines of 1 KiB: the next line drops its
        // first 2 MiB
        File logFile = new File(app.getExternalFilesDir(null), "DMMIT_LogFile.txt");
        try (FileWriter w = new FileWriter(logFile)) {
            for (int i = 0; i < 15 * 1024; i++)
                w.write(String.format("%08d", i) + "x".repeat(1015) + "\n");
        }
        Logger2.log("DeviceInfoSessionTest", "before the session", app);
        try (BufferedReader r = new BufferedReader(new FileReader(logFile))) {
            assertEquals(String.format("%08d", 2 * 1024), r.readLine().substring(0, 8));
        }

        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            server.setCommands(get(".") + get("./Ext") + get("./Ext/DevInfo/Battery/Level")
                    + get("./Ext/DevInfo/Battery/State") + get("./Ext/DevInfo/Hardware/PhoneMemory/Size")
                    + get("./Ext/DevInfo/RegisteredMCC") + get("./Ext/Network/OperatorName")
                    + get("./Ext/SIM/ICCID") + get("./Ext/NetStat") + get("./Ext/DevInfo/Battery/Unknown")
                    + replace("./Ext/Bluetooth/Status", "0") + get("./Ext/Bluetooth/Status")
                    + get("./Ext/Bluetooth/Discoverable") + replace("./Ext/Bluetooth/Status", "1")
                    + replace("./Ext/Wifi/Status", "1") + get("./Ext/Wifi/Status")
                    + get("./CrashReport") + get("./LoggerData"));
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass");

            assertTrue(new MobitSync(app, profile).execute());
            assertEquals("AP/CrashReport/DevDetail/DevInfo/Ext/TerminalSecurity", server.result("."));
            // the listing names exactly the node classes that Ext resolves its children to
            Set<String> nodes = new TreeSet<>();
            for (URL dir : Collections.list(getClass().getClassLoader().getResources("com/welrerel/omadm/omatree/nodes/ext")))
                for (String name : new File(dir.toURI()).list())
                    if (name.endsWith(".class") && OmaTreeNode.class.isAssignableFrom(
                            Class.forName("com.welrerel.omadm.omatree.nodes.ext." + name.replace(".class", ""))))
                        nodes.add(name.replace(".class", ""));
            assertEquals(String.join("/", nodes), server.result("./Ext"));
            assertEquals("42", server.result("./Ext/DevInfo/Battery/Level"));
            assertEquals("" + BatteryManager.BATTERY_STATUS_DISCHARGING, server.result("./Ext/DevInfo/Battery/State"));
            assertEquals("" + 2000 * block, server.result("./Ext/DevInfo/Hardware/PhoneMemory/Size"));
            assertEquals("208", server.result("./Ext/DevInfo/RegisteredMCC"));
            assertEquals("Orangina", server.result("./Ext/Network/OperatorName"));
            assertEquals("8933010000000000001", server.result("./Ext/SIM/ICCID"));
            assertFalse(server.result("./Ext/NetStat").isEmpty());
            assertEquals("404", server.status("Get", "./Ext/DevInfo/Battery/Unknown"));
            assertEquals("200", server.status("Replace", "./Ext/Bluetooth/Status"));
            assertEquals("0", server.result("./Ext/Bluetooth/Status"));
            assertEquals("0", server.result("./Ext/Bluetooth/Discoverable"));
            assertTrue(adapter.isEnabled());
            assertEquals("1", server.result("./Ext/Wifi/Status"));
            assertTrue(wifi.isWifiEnabled());
            assertEquals(report, new String(Base64.decode(server.result("./CrashReport"), 0)));
            assertFalse(crash.exists());
            String log = new String(Base64.decode(server.result("./LoggerData"), 0));
            assertTrue(log.contains("Message: before the session"));
            assertTrue(log.endsWith("--> Log file was trimmed to size of 1.00 MB"));
            // ./LoggerData kept the log's last 1.5 MB: none of the numbered lines before them
            try (BufferedReader r = new BufferedReader(new FileReader(logFile))) {
                String first = r.readLine();
                assertTrue(first, !first.matches("\\d{8}x+") || Integer.parseInt(first.substring(0, 8)) >= 15 * 1024 - 1536);
            }
        }
    }
}

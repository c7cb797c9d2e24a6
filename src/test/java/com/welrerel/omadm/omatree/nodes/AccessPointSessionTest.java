package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import dmserver.DmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * Access points, Wi-Fi networks, MMS connections and server profiles managed by the
 * management-server stand-in over whole sessions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class AccessPointSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private static final String OFFICE_CA = "MIIBfjCCASWgAwIBAgIUXh/CMnRIm5poWMuHGjNI0zFzs/YwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJT2ZmaWNlIENBMCAXDTI2"
            + "MTIxNzE2MDc1MloYDzIxMjYxMTIzMTYwNzUyWjAUMRIwEAYDVQQDDAlPZmZpY2UgQ0EwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARBFTWH+bLi"
            + "84tunQyHhurx2Blq9SsLPfetS8GTAQt45Kblg6hiW37dzGTM7nPBK2WzUOTWH2WjibM/ozg3l1y5o1MwUTAdBgNVHQ4EFgQUiM5DtCV23hU5VWs4"
            + "vIJNPyZpCbIwHwYDVR0jBBgwFoAUiM5DtCV23hU5VWs4vIJNPyZpCbIwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiB8NteC+6PY"
            + "CPk3d+wGNjwqO4StS12HHneO2N7VR5t9PwIgXhK8aRYzflAJ7pbxaDD2+UFcOXZ0XwSjzH6YkI9rDk8=";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei("356938035643809");
        shadowOf(telephony).setSimOperator("20801");
    }

    private static String command(String name, String uri, String data) {
        return "<" + name + "><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + "</Item></" + name + ">";
    }

    private static String get(String uri) {
        return command("Get", uri, null);
    }

    /** A Sequence adding the node, then each leaf below it with its data. */
    private static String adds(String node, String... leafData) {
        StringBuilder sb = new StringBuilder("<Sequence>").append(command("Add", node, null));
        for (int i = 0; i < leafData.length; i += 2)
            sb.append(command("Add", node + "/" + leafData[i], leafData[i + 1]));
        return sb.append("</Sequence>").toString();
    }

    /** One whole session in which the server sends these commands. */
    private DmServer session(String commands) throws Exception {
        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            server.setCommands(commands);
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass");
            List<Intent> completed = SessionRunner.run(app, profile, 60);
            assertTrue(completed.get(completed.size() - 1).getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
            return server;
        }
    }

    @Test
    public void anApnIsAddedListedReadReplacedAndDeleted() throws Exception {
        DmServer added = session(adds("./AP/new", "NAPDef/1/Name", "Office", "NAPDef/1/NAPAddr", "internet.op",
                "NAPDef/1/Bearer/1/BearerL", "GSM-GPRS", "Px/1/PxAddr", "10.0.0.1")
                + get("./AP/LastId") + get("./AP"));
        String id = added.result("./AP/LastId");
        assertTrue(id.startsWith("g_"));
        assertEquals(id, added.result("./AP"));

        String addr = "./AP/" + id + "/NAPDef/1/NAPAddr";
        String proxy = "./AP/" + id + "/Px/1/PxAddr";
        DmServer replaced = session(get(addr) + get(proxy) + command("Replace", addr, "web.op"));
        assertEquals("internet.op", replaced.result(addr));
        assertEquals("10.0.0.1", replaced.result(proxy));
        assertEquals("200", replaced.status("Replace", addr));

        DmServer deleted = session(get(addr) + command("Delete", "./AP/" + id, null) + get("./AP"));
        assertEquals("web.op", deleted.result(addr));
        assertEquals("200", deleted.status("Delete", "./AP/" + id));
        assertEquals("", deleted.result("./AP"));
    }

    @Test
    public void aWpaPskNetworkIsAddedListedReplacedAndDeletedWhileWifiIsOn() throws Exception {
        wifiManager.setWifiEnabled(true);
        DmServer added = session(adds("./AP/new", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "office",
                "NAPDef/1/WLAN/1/SecurityMode", "WPA", "NAPDef/1/WLAN/1/WPAPreSharedKey", "secret123")
                + get("./AP/LastId") + get("./AP"));
        String id = added.result("./AP/LastId");
        assertTrue(id.startsWith("w_"));
        assertEquals(id, added.result("./AP"));
        WifiConfiguration office = wifiManager.getConfiguredNetworks().get(0);
        assertEquals(id, "w_" + office.networkId);
        assertEquals("\"office\"", office.SSID);
        assertEquals("\"secret123\"", office.preSharedKey);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        String ssid = "./AP/" + id + "/NAPDef/1/WLAN/1/SSID";
        String psk = "./AP/" + id + "/NAPDef/1/WLAN/1/WPAPreSharedKey";
        DmServer replaced = session(get(ssid) + command("Replace", ssid, "office2") + command("Replace", psk, "battery staple"));
        assertEquals("office", replaced.result(ssid));
        assertEquals("200", replaced.status("Replace", ssid));
        assertEquals("\"office2\"", wifiManager.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"battery staple\"", wifiManager.getConfiguredNetworks().get(0).preSharedKey);

        DmServer deleted = session(command("Delete", "./AP/" + id, null));
        assertEquals("200", deleted.status("Delete", "./AP/" + id));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void aPeapNetworkAddedWhileWifiIsOnReadsBackAsWpaEap() throws Exception {
        wifiManager.setWifiEnabled(true);
        DmServer added = session(adds("./AP/new", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "corp",
                "NAPDef/1/WLAN/1/SecurityMode", "WPA_EAP", "NAPDef/1/WLAN/1/EAP/1/Type", "" + WifiEnterpriseConfig.Eap.PEAP,
                "NAPDef/1/WLAN/1/EAP/1/Identity", "jo", "NAPDef/1/WLAN/1/EAP/1/Password", "secret") + get("./AP/LastId"));
        String mode = "./AP/" + added.result("./AP/LastId") + "/NAPDef/1/WLAN/1/SecurityMode";
        assertEquals("WPA_EAP", session(get(mode)).result(mode));
    }

    @Test
    public void aNetworkAddedWhileWifiIsOffIsQueuedToldAndAddedWhenWifiComesOn() throws Exception {
        Robolectric.buildService(BackgroundBroadcastService.class).create(); // started at boot
        wifiManager.setWifiEnabled(false);
        DmServer added = session(adds("./AP/new", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "office",
                "NAPDef/1/WLAN/1/SecurityMode", "WPA", "NAPDef/1/WLAN/1/WPAPreSharedKey", "secret123"));
        assertEquals("200", added.status("Add", "./AP/new"));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        Notification told = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("Dpc_Notification", 17);
        assertTrue(told.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("office"));
        // and a PEAP network with only a CA certificate (DER, base64)
        session(adds("./AP/new", "NAPDef/1/Bearer/1/BearerL", "WLAN", "NAPDef/1/WLAN/1/SSID", "corp",
                "NAPDef/1/WLAN/1/SecurityMode", "WPA_EAP", "NAPDef/1/WLAN/1/EAP/1/Type", "" + WifiEnterpriseConfig.Eap.PEAP,
                "NAPDef/1/WLAN/1/EAP/1/Identity", "jo", "NAPDef/1/WLAN/1/EAP/1/Password", "secret",
                "NAPDef/1/WLAN/1/EAP/1/CaCert/1/Data", OFFICE_CA));

        // Wi-Fi comes on, then connects; the platform broadcasts both to the receivers the service registered
        wifiManager.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        WifiConfiguration office = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"office\"", office.SSID);
        assertEquals("\"secret123\"", office.preSharedKey);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        WifiConfiguration corp = wifiManager.getConfiguredNetworks().get(1);
        assertEquals("\"corp\"", corp.SSID);
        assertEquals("CN=Office CA", corp.enterpriseConfig.getCaCertificate().getSubjectX500Principal().getName());
    }

    @Test
    public void anMmsConnectionIsAddedAndReadBack() throws Exception {
        DmServer added = session(adds("./Ext/MMS/Connections/new", "Address", "http://mmsc.op", "APN", "mms.op",
                "Name", "MMS", "Port", "8080", "Proxy", "10.0.0.8") + get("./Ext/MMS/Connections/LastId")
                + get("./Ext/MMS/Connections") + get("./AP"));
        String id = added.result("./Ext/MMS/Connections/LastId");
        assertEquals(id, added.result("./Ext/MMS/Connections"));
        assertEquals("", added.result("./AP"));

        String node = "./Ext/MMS/Connections/" + id;
        DmServer read = session(get(node + "/Address") + get(node + "/APN") + get(node + "/Port") + get(node + "/Proxy"));
        assertEquals("http://mmsc.op", read.result(node + "/Address"));
        assertEquals("mms.op", read.result(node + "/APN"));
        assertEquals("8080", read.result(node + "/Port"));
        assertEquals("10.0.0.8", read.result(node + "/Proxy"));
    }

    @Test
    public void aServerProfileIsAddedIntoProfileDB() throws Exception {
        DmServer added = session(adds("./Ext/ServerProfiles/new", "Name", "backup", "ClientUsername", "c2",
                "ClientPassword", "cp2", "ServerUsername", "s2", "ServerPassword", "sp2",
                "ServerAddress", "https://127.0.0.1:9443/dm") + get("./Ext/ServerProfiles/LastId"));
        long id = Long.parseLong(added.result("./Ext/ServerProfiles/LastId"));

        ProfileDB db = ProfileDB.open(app);
        Profile backup = db.get(id);
        db.close();
        assertEquals("backup", backup.name);
        assertEquals("c2", backup.client_username);
        assertEquals("s2", backup.server_username);
        assertEquals("https://127.0.0.1:9443/dm", backup.server_address);

        // a Get after a Replace in the same session reads the new value
        String node = "./Ext/ServerProfiles/" + id;
        DmServer renamed = session(get(node + "/ClientUsername") + command("Replace", node + "/Name", "renamed") + get(node + "/Name"));
        assertEquals("c2", renamed.result(node + "/ClientUsername"));
        assertEquals("renamed", renamed.result(node + "/Name"));
    }
}

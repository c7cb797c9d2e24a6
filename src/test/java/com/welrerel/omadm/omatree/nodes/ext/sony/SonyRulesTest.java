package com.welrerel.omadm.omatree.nodes.ext.sony;

import static com.welrerel.omadm.omatree.nodes.ext.sony.SonyNodesTest.applications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;

import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * The rules under ./Ext/Sony through OmaTreeEngine: leaf names and the lists that Replace parses,
 * the Sony nodes on a device of another maker, and the silent install of a downloaded APK.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyRulesTest {

    static final String POLICIES = SonyNodesTest.POLICIES;
    final Application app = RuntimeEnvironment.getApplication();
    final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
    OmaTreeEngine engine;

    @Before
    public void sonyDevice() {
        SonyNodesTest.device("Sony");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        engine = new OmaTreeEngine(app, null);
    }

    @After
    public void leave() {
        SonyNodesTest.device(null);
    }

    String get(String uri) throws Exception {
        OmaTreeItem item = engine.GetNode(uri);
        return item == null ? null : item.Data;
    }

    int replace(String uri, String data) {
        return engine.ReplaceNode(new OmaTreeItem(uri, "chr", null, data));
    }

    @Test
    public void leavesNameTheirManagerInAnyCase() throws Exception {
        assertEquals("1", get(POLICIES + "WifiIsSupported"));
        assertEquals("1", get(POLICIES + "cameraissupported"));
        assertEquals(200, replace(POLICIES + "DISABLEWIFI", "1"));
        assertEquals("1", get(POLICIES + "disableWifi"));
        assertEquals(200, replace(POLICIES + "DisableWifi", "0"));
        assertEquals("0", get(POLICIES + "DisableWifi"));
        assertNull(get(POLICIES + "DisableRadio"));
        assertEquals(405, replace(POLICIES + "DisableRadio", "1"));
    }

    @Test
    public void aFlagThatIsNotANumberAnswers401() throws Exception {
        assertEquals(401, replace(POLICIES + "DisableCamera", "true"));
    }

    @Test
    public void applicationAndPacketFilterLists() throws Exception {
        assertEquals(200, replace(POLICIES + "DisableApplication", "DenyList:com.example.x,com.example.y"));
        assertEquals(Arrays.asList("com.example.x", "com.example.y"), applications(admin, 0));
        assertEquals(Arrays.asList("com.example.x", "com.example.y"), applications(admin, 2));
        assertEquals(Collections.emptyList(), applications(admin, 1));

        // an allow-list without a block part blocks nothing
        assertEquals(200, replace(POLICIES + "DisableApplication", "allowlist:com.example.a"));
        assertEquals(Arrays.asList("com.example.a"), applications(admin, 1));
        assertEquals(Collections.emptyList(), applications(admin, 0));
        assertEquals(401, replace(POLICIES + "DisableApplication", "blocklist:com.example.a"));

        assertEquals(200, replace(POLICIES + "DisablePacketFilterRules", "ads.example.com"));
        assertEquals("ads.example.com,*", get(POLICIES + "DisablePacketFilterRules"));
        assertEquals(200, replace(POLICIES + "DisablePacketFilterRules", ""));
        assertEquals("", get(POLICIES + "DisablePacketFilterRules"));
    }

    @Test
    public void anotherMakerReachesNoSonyApi() throws Exception {
        SonyNodesTest.device("Google");
        String configuration = SonyNodesTest.CONFIGURATION;
        assertEquals("DevicePolicies/Configuration/DummyModule3", get("./Ext/Sony"));
        assertNull(get("./Ext/Sony/DevicePolicies"));
        assertNull(get(POLICIES + "DisableWifi"));
        assertEquals(405, replace(POLICIES + "DisableWifi", "1"));
        assertNull(get("./Ext/Sony/Configuration"));
        assertEquals(405, engine.AddNode(new OmaTreeItem(configuration + "Vpn/name", "chr", null, "office")));
        assertEquals(405, engine.ExecuteNode(configuration + "Vpn"));
        assertEquals(405, engine.DeleteNode(configuration + "Vpn/office"));
    }

    @Test
    public void aDownloadedApkIsInstalledSilently() throws Exception {
        File download = new File(app.getCacheDir(), "tool.apk");
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write(new byte[] { 'P', 'K', 3, 4 });
        }
        InstallAppInfo info = new InstallAppInfo();
        info.file_path = download.getPath();
        info.packageName = "com.example.tool";
        info.notification_id = 5;
        EventsBroadcaster.broadcastApplicationDownloaded(app, info, false);
        shadowOf(Looper.getMainLooper()).idle();

        // the copy in the app's files, which the Sony API installs from, is gone once it reports
        File copy = new File(app.getFilesDir(), "tool.apk");
        for (int i = 0; i < 250 && copy.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(copy.exists());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}

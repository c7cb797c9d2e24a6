package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.R;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.db.ApplicationInfoDB;
import com.welrerel.omadm.db.ApplicationtoUninstallDB;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.Profile;

import dmserver.DmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * ./Ext/Apps over whole sessions with the management-server stand-in: listing the installed
 * apps, delivering an APK, removing apps. MobitSync runs each session as Session does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class AppsSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installPackages() {
        PackageInfo user = new PackageInfo();
        user.packageName = "com.example.user";
        user.versionName = "2.1";
        user.applicationInfo = new ApplicationInfo();
        user.applicationInfo.packageName = user.packageName;
        user.applicationInfo.nonLocalizedLabel = "User App";
        user.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(user);
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);
    }

    static String command(String name, String uri, String data, boolean moreData) {
        return "<" + name + "><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + (moreData ? "<MoreData/>" : "")
                + "</Item></" + name + ">";
    }

    static String command(String name, String uri, String data) {
        return command(name, uri, data, false);
    }

    /** The client's Status codes for every cmd on target, in order. */
    static List<String> statuses(DmServer server, String cmd, String target) {
        List<String> codes = new ArrayList<>();
        for (Element s : server.received("Status"))
            if (cmd.equals(s.getElementsByTagName("Cmd").item(0).getTextContent())
                    && s.getElementsByTagName("TargetRef").getLength() > 0
                    && target.equals(s.getElementsByTagName("TargetRef").item(0).getTextContent()))
                codes.add(s.getElementsByTagName("Data").item(0).getTextContent());
        return codes;
    }

    /** Runs one session in which the server sends these commands. */
    DmServer session(String commands) throws Exception {
        DmServer server = new DmServer("client", "cpass", "server", "spass");
        return session(server, server.start(120), commands);
    }

    DmServer session(DmServer server, String url, String commands) throws Exception {
        server.setCommands(commands);
        Profile profile = SessionRunner.install(app, url, "client", "cpass", "server", "spass");
        assertTrue(new MobitSync(app, profile).execute());
        return server;
    }

    /** The ApplicationInfoDB rows of the package. */
    InstallAppInfo[] rows(String packageName) {
        ApplicationInfoDB db = ApplicationInfoDB.open(app);
        InstallAppInfo[] rows = db.fetchApplicationInfo(packageName);
        db.close();
        return rows;
    }

    /** Runs the main looper until done holds (the download runs on its own thread), at most 20 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static byte[] apk() throws Exception {
        try (InputStream in = AppsSessionTest.class.getResourceAsStream("/delivered.apk")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theServerListsTheInstalledAndRunningAppsAndTheirRows() throws Exception {
        ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo();
        running.processName = "com.example.user";
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(running));
        try (DmServer server = session(command("Get", "./Ext/Apps/Installed", null)
                + command("Get", "./Ext/Apps/Installed/SingleShot", null)
                + command("Get", "./Ext/Apps/Installed/com.example.user/Name", null)
                + command("Get", "./Ext/Apps/Running/SingleShot", null)
                + command("Get", "./Ext/Apps/MDM/Embeded", null))) {
            assertEquals(new HashSet<>(Arrays.asList(app.getPackageName(), "com.example.user", "com.example.system")),
                    new HashSet<>(Arrays.asList(server.result("./Ext/Apps/Installed").split("/"))));
            String rows = server.result("./Ext/Apps/Installed/SingleShot");
            assertTrue(rows, rows.contains("id=com.example.user;Name=User App;Version=2.1;System=0;Blocked=0;AfwHidden=-1;Profile=personal;"));
            assertTrue(rows, rows.contains("id=com.example.system;Name=com.example.system;Version=null;System=1;Blocked=0;"));
            assertEquals("User App", server.result("./Ext/Apps/Installed/com.example.user/Name"));
            assertEquals("id=com.example.user;Name=User App;", server.result("./Ext/Apps/Running/SingleShot").trim());
            assertEquals("0", server.result("./Ext/Apps/MDM/Embeded"));
        }
    }

    /**
     * An APK sent in three chunks and one downloaded from the server land in ApplicationInfoDB,
     * each with a notice whose intent hands that file to the platform's installer; the package's
     * install clears rows, notices and files.
     */
    @Test
    public void anApkArrivesInChunksOrByDownloadAndItsInstallClearsIt() throws Exception {
        Robolectric.buildService(BackgroundBroadcastService.class).create();
        byte[] apk = apk();
        int third = apk.length / 3;
        String chunked = "./Ext/Apps/Installed/a1";
        String fetched = "./Ext/Apps/Installed/a2";
        DmServer server = new DmServer("client", "cpass", "server", "spass");
        String dm = server.start(120);
        String url = server.serve("/files/Fetched.apk", apk);
        InstallAppInfo[] rows;
        try (DmServer s = session(server, dm, command("Add", chunked, null) + command("Add", chunked + "/Name", "Chunked.apk")
                + command("Add", chunked + "/Apk", Base64.encodeToString(Arrays.copyOfRange(apk, 0, third), Base64.NO_WRAP), true)
                + command("Add", chunked + "/Apk", Base64.encodeToString(Arrays.copyOfRange(apk, third, 2 * third), Base64.NO_WRAP), true)
                + command("Add", chunked + "/Apk", Base64.encodeToString(Arrays.copyOfRange(apk, 2 * third, apk.length), Base64.NO_WRAP))
                + command("Get", "./Ext/Apps/Installed/LastId", null)
                + command("Add", fetched, null) + command("Add", fetched + "/Name", "Fetched.apk")
                + command("Add", fetched + "/Download", url))) {
            idleUntil(() -> rows("com.example.delivered").length == 2);
            rows = rows("com.example.delivered");
            assertEquals(2, rows.length);
            assertEquals(Arrays.asList("213", "213", "200"), statuses(s, "Add", chunked + "/Apk"));
            assertEquals("com.example.delivered", s.result("./Ext/Apps/Installed/LastId"));
            assertEquals("200", s.status("Add", fetched + "/Download"));
        }
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the download's notice goes when it is done; each file's install notice is there
        idleUntil(() -> notices.getNotification("Dpc_Notification", 126) == null && notices.size() == 2);
        assertNull(notices.getNotification("Dpc_Notification", 126));
        for (InstallAppInfo row : rows) {
            Intent install = shadowOf(notices.getNotification(row.notification_tag, row.notification_id).contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
                assertTrue(file.moveToFirst());
                assertEquals(new File(row.file_path).getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(apk.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            }
        }

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.delivered")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("com.example.delivered").length);
        for (InstallAppInfo row : rows) {
            assertNull(notices.getNotification(row.notification_tag, row.notification_id));
            assertFalse(new File(row.file_path).exists());
        }
    }

    @Test
    public void theServerRemovesAnAppButNoSystemOrMissingOne() throws Exception {
        String remove = "./Ext/Apps/RemoveApp";
        try (DmServer server = session(command("Add", remove + "/ProductID", "com.example.system")
                + command("Exec", remove + "/Uninstall", null)
                + command("Add", remove + "/ProductID", "com.example.missing")
                + command("Exec", remove + "/Uninstall", null)
                + command("Delete", "./Ext/Apps/Installed/com.example.user", null))) {
            assertEquals(Arrays.asList("539", "401"), statuses(server, "Exec", remove + "/Uninstall"));
            assertEquals("200", server.status("Delete", "./Ext/Apps/Installed/com.example.user"));
        }
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.user", uninstall.getDataString());
    }

    /** The backup app, installed with a launcher activity; it answers each action with code. */
    ComponentName backupApp(String backup, int code) {
        ComponentName main = new ComponentName(backup, backup + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ((PendingIntent) intent.getParcelableExtra("sender")).send(code);
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(backup + ".Backup"), Context.RECEIVER_EXPORTED);
        return main;
    }

    /**
     * ./Ext/MyBackup Start launches the backup app with the server's action and items and answers
     * what the app answers; in UI mode it posts a notice that opens the app instead.
     */
    @Test
    public void myBackupStartsTheBackupAppAndAnswersItsResult() throws Exception {
        ComponentName main = backupApp(app.getString(R.string.mybackup_package_name), 401);
        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            server.setCommands(command("Replace", "./Ext/MyBackup/Action", "Backup")
                    + command("Replace", "./Ext/MyBackup/Items", "contacts;photos")
                    + command("Exec", "./Ext/MyBackup/Start", null));
            SessionRunner.run(app, SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass"), 60);
            assertEquals("401", server.status("Exec", "./Ext/MyBackup/Start"));
        }
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());

        // the server's PackageName is the app it opens
        ComponentName other = backupApp("com.example.backup", 200);
        try (DmServer server = session(command("Replace", "./Ext/MyBackup/UIMode", "1")
                + command("Replace", "./Ext/MyBackup/PackageName", "com.example.backup")
                + command("Replace", "./Ext/MyBackup/Notification/Ticker", "Back up now")
                + command("Replace", "./Ext/MyBackup/Notification/Content", "Tap to back up your data")
                + command("Exec", "./Ext/MyBackup/Start", null))) {
            assertEquals("200", server.status("Exec", "./Ext/MyBackup/Start"));
        }
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("MyBackup", 0);
        assertEquals("Tap to back up your data", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(other, shadowOf(notice.contentIntent).getSavedIntent().getComponent());
    }

    /**
     * With BackgroundBroadcastService running (its OmadmReceiver and ApplicationsReceiver), the
     * PublicApp and RemoveApp notices post their notifications, and the removal notice goes when
     * the app is removed.
     */
    @Test
    public void publicAndRemovedAppNoticesArePostedAndTheRemovalNoticeGoesWithTheApp() throws Exception {
        Robolectric.buildService(BackgroundBroadcastService.class).create();
        String pub = "./Ext/Apps/PublicApp/", remove = "./Ext/Apps/RemoveApp/";
        try (DmServer server = session(command("Add", pub + "ProductID", "com.example.new")
                + command("Add", pub + "NotificationTitle", "New app") + command("Add", pub + "NotificationContent", "Install it")
                + command("Add", pub + "NotificationTicker", "New app") + command("Add", pub + "NotificationId", "71")
                + command("Exec", pub + "Install", null)
                + command("Add", remove + "ProductID", "com.example.user")
                + command("Add", remove + "NotificationTitle", "Remove User App") + command("Add", remove + "NotificationContent", "Uninstall it")
                + command("Add", remove + "NotificationTicker", "Remove") + command("Add", remove + "NotificationId", "72")
                + command("Exec", remove + "Uninstall", null))) {
            assertEquals("200", server.status("Exec", pub + "Install"));
            assertEquals("200", server.status("Exec", remove + "Uninstall"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification install = notices.getNotification("Dpc_Notification", 71);
        assertEquals("New app", install.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("http://play.google.com/store/apps/details?id=com.example.new", shadowOf(install.contentIntent).getSavedIntent().getDataString());
        Intent uninstall = shadowOf(notices.getNotification("Dpc_Notification", 72).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.user", uninstall.getDataString());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.user")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notices.getNotification("Dpc_Notification", 72));
        ApplicationtoUninstallDB db = ApplicationtoUninstallDB.open(app);
        assertEquals(0, db.fetchApplicationInfo("com.example.user").length);
        db.close();
    }
}

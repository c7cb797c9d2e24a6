package com.welrerel.omadm.omatree.nodes.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.os.UserManager;

import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.RestrictionsScheduler;
import com.welrerel.omadm.SessionRunner;

import dmserver.DmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/**
 * ./Ext/DeviceOwnerPolicy and ./Ext/WorkProfilePolicy, commanded by the management-server
 * stand-in in a session (MobitSync runs it as Session does), on a device where the system made this app device or profile owner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerPolicyNodesTest.ScreenCapture.class)
public class OwnerPolicyNodesTest {

    /** Robolectric's device policy manager keeps no screen capture state; this one does. */
    @Implements(DevicePolicyManager.class)
    public static class ScreenCapture extends SessionRunner.EnrollmentId {
        private boolean disabled;

        @Implementation
        protected void setScreenCaptureDisabled(ComponentName admin, boolean disabled) {
            this.disabled = disabled;
        }

        @Implementation
        protected boolean getScreenCaptureDisabled(ComponentName admin) {
            return disabled;
        }
    }

    private static final String CAMERA = "android.permission.CAMERA";
    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;
    private UserManager userManager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The scheduler is a process-wide singleton holding the AlarmManager of the application
        // that made it; each test has its own application.
        ReflectionHelpers.setStaticField(RestrictionsScheduler.class, "instance", null);
        admin = new ComponentName(app, DeviceAdminReceiver.class);
        dpm = app.getSystemService(DevicePolicyManager.class);
        userManager = app.getSystemService(UserManager.class);
        for (String packageName : new String[] {"com.example.mail", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        PermissionInfo camera = new PermissionInfo();
        camera.name = CAMERA;
        camera.packageName = "android";
        shadowOf(app.getPackageManager()).addPermissionInfo(camera);
    }

    private static String cmd(String verb, String uri, String data) {
        return "<" + verb + "><Item><Target><LocURI>" + uri + "</LocURI></Target>"
                + (data == null ? "" : "<Data>" + data + "</Data>") + "</Item></" + verb + ">";
    }

    private DmServer session(String commands) throws Exception {
        DmServer server = new DmServer("client", "cpass", "server", "spass");
        server.setCommands(commands);
        assertTrue(new MobitSync(app, SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass")).execute());
        return server;
    }

    private static String hhmm(Calendar calendar) {
        return String.format("%02d-%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    @Test
    public void deviceOwnerPolicy() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.setApplicationHidden(admin, "com.example.game", true);
        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.MINUTE, 2);
        String p = "./Ext/DeviceOwnerPolicy/";

        try (DmServer server = session(cmd("Replace", p + "Restrictions/ConfigWifi", "1")
                + cmd("Get", p + "Restrictions/ConfigWifi", null)
                + cmd("Replace", p + "Restrictions/ScreenCapture", "1")
                + cmd("Get", p + "Restrictions/ScreenCapture", null)
                + cmd("Replace", p + "Package/Deactivate", "com.example.mail")
                + cmd("Replace", p + "Package/Activate", "com.example.game")
                + cmd("Replace", p + "Package/com.example.game/Permissions/" + CAMERA, "1")
                + cmd("Get", p + "Package/com.example.game/Permissions/" + CAMERA, null)
                + cmd("Replace", p + "RestrictionsTime/Window", hhmm(now) + ";" + hhmm(later)))) {
            assertEquals("200", server.status("Replace", p + "Restrictions/ConfigWifi"));
            assertEquals("1", server.result(p + "Restrictions/ConfigWifi"));
            assertEquals("1", server.result(p + "Restrictions/ScreenCapture"));
            assertEquals("1", server.result(p + "Package/com.example.game/Permissions/" + CAMERA));
            assertEquals("200", server.status("Replace", p + "RestrictionsTime/Window"));
        }
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
        assertTrue(dpm.getScreenCaptureDisabled(admin));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"));

        // Outside the window the stored restrictions are cleared; its start alarm applies them.
        dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_WIFI);
        // the scheduler keeps the AlarmManager of the context that first asked for it
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ReflectionHelpers.getField(RestrictionsScheduler.getInstance(app), "alarmMgr"));
        ShadowAlarmManager.ScheduledAlarm start = alarms.getScheduledAlarms().get(0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() < start.getTriggerAtMs()) {
                start = alarm;
            }
        }
        start.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI));
    }

    @Test
    public void workProfilePolicy() throws Exception {
        // The app runs in the work profile that the system's provisioning made.
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf(userManager).setManagedProfile(true);
        dpm.setApplicationHidden(admin, "com.example.game", true);
        String p = "./Ext/WorkProfilePolicy/";

        try (DmServer server = session(cmd("Replace", p + "Restrictions/ModifyAccounts", "1")
                + cmd("Get", p + "Restrictions/ModifyAccounts", null)
                + cmd("Replace", p + "Restrictions/ScreenCapture", "1")
                + cmd("Get", p + "Restrictions/ScreenCapture", null)
                + cmd("Replace", p + "Package/Deactivate", "com.example.mail")
                + cmd("Replace", p + "Package/Activate", "com.example.game")
                + cmd("Replace", p + "Package/com.example.game/Permissions/" + CAMERA, "1")
                + cmd("Get", p + "Package/com.example.game/Permissions/" + CAMERA, null)
                + cmd("Exec", p + "Clear", null))) {
            assertEquals("1", server.result(p + "Restrictions/ModifyAccounts"));
            assertEquals("1", server.result(p + "Restrictions/ScreenCapture"));
            assertEquals("1", server.result(p + "Package/com.example.game/Permissions/" + CAMERA));
            assertEquals("200", server.status("Exec", p + "Clear"));
        }
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS));
        assertTrue(dpm.getScreenCaptureDisabled(admin));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.game"));
        // Clear removes the work profile.
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void accountsActivationTokenAddsTheManagedAccount() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.DEVICE_PROVISIONED, 1);
        for (String[] pkg : new String[][] {{"com.android.vending", "80711100"},
                {"com.google.android.gms", "" + com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg[0];
            info.versionCode = Integer.parseInt(pkg[1]);
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        String uri = "./Ext/Accounts/ManagedAccount/ActivationToken";

        try (DmServer server = session(cmd("Add", uri, "work-token") + cmd("Add", uri, ""))) {
            assertEquals("200", server.status("Add", uri));
        }
        // The listener's task ensures the working environment, then adds the account.
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        for (int i = 0; i < 200 && accounts.getAccountsByType("com.google.work").length == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("work-token", accounts.getAccountsByType("com.google.work")[0].name);
    }
}

package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.quavarel.device.activities.AskAdminActivity;
import com.welrerel.mobileit.services.BackgroundBroadcastService;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.SessionRunner;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.androidforwork.LostModeManager;
import com.welrerel.omadm.db.Profile;

import dmserver.DmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/** The ./TerminalSecurity jobs, each in a session against the management-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class TerminalSecurityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

    public static String replace(String uri, String data) {
        return "<Replace><Item><Target><LocURI>" + uri + "</LocURI></Target><Data>" + data + "</Data></Item></Replace>";
    }

    public static String get(String uri) {
        return "<Get><Item><Target><LocURI>" + uri + "</LocURI></Target></Item></Get>";
    }

    public static String exec(String uri) {
        return "<Exec><Item><Target><LocURI>" + uri + "</LocURI></Target></Item></Exec>";
    }

    /**
     * Runs one session of the server's commands, as Session does (MobitSync on a worker thread);
     * user is handed each activity the session starts, on the main thread.
     */
    public static DmServer session(Application app, String commands, Consumer<Intent> user) throws Exception {
        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            server.setCommands(commands);
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass");
            FutureTask<Boolean> sync = new FutureTask<>(() -> new MobitSync(app, profile).execute());
            new Thread(sync).start();
            // one more pass after the end: nodes start some screens from threads of their own
            for (boolean last = false; !last; ) {
                last = sync.isDone();
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                // the shadow hands out the latest first
                List<Intent> started = new ArrayList<>();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                    started.add(0, next);
                if (user != null)
                    started.forEach(user);
            }
            assertTrue(sync.get());
            return server;
        }
    }

    /** The client's Status codes for the server's cmd on target, in order. */
    public static List<String> statuses(DmServer server, String cmd, String target) {
        List<String> codes = new ArrayList<>();
        for (Element status : server.received("Status"))
            if (cmd.equals(text(status, "Cmd")) && target.equals(text(status, "TargetRef")))
                codes.add(text(status, "Data"));
        return codes;
    }

    /** The client's Results data for target, in order. */
    public static List<String> results(DmServer server, String target) {
        List<String> data = new ArrayList<>();
        for (Element result : server.received("Results"))
            if (target.equals(text(result, "LocURI")))
                data.add(text(result, "Data"));
        return data;
    }

    private static String text(Element e, String child) {
        return e.getElementsByTagName(child).item(0).getTextContent();
    }

    @Test
    public void enabledAsksTheUserForTheAdminAndRemovesIt() throws Exception {
        String enabled = "./TerminalSecurity/Enabled";
        int[] asked = {0};
        DmServer server = session(app, replace(enabled, "1") + replace(enabled, "1") + get(enabled)
                + replace(enabled, "0") + get(enabled), started -> {
            if (started.getComponent() == null)
                return; // the system's request, started by AskAdminActivity
            assertEquals(AskAdminActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<AskAdminActivity> ask = Robolectric.buildActivity(AskAdminActivity.class, started).setup();
            Intent request = shadowOf(ask.get()).getNextStartedActivityForResult().intent;
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
            assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
            // refused the first time, accepted the second
            if (asked[0]++ == 1)
                shadowOf(dpm).setActiveAdmin(admin);
            shadowOf(ask.get()).receiveResult(request, asked[0] == 1 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        });
        assertEquals(List.of("408", "200", "200"), statuses(server, "Replace", enabled));
        assertEquals(List.of("1", "0"), results(server, enabled));
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void deviceLockSetsAndReadsThePolicyLocksAndSetsTheLockCode() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        String lock = "./TerminalSecurity/DeviceLock/";
        DmServer server = session(app, replace(lock + "LockCodeQuality", "" + DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
                + replace(lock + "LockCodeMinLength", "6") + replace(lock + "LockCodeMaxAttempts", "5")
                + replace(lock + "MaxAutoLockPeriod", "60000") + replace(lock + "Unknown", "1")
                + get(lock + "LockCodeQuality") + get(lock + "LockCodeMinLength") + get(lock + "LockCodeMaxAttempts")
                + get(lock + "MaxAutoLockPeriod") + replace(lock + "LockNow", "1"), null);
        assertEquals("0", server.status("Replace", lock + "Unknown"));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals("" + DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, server.result(lock + "LockCodeQuality"));
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals("6", server.result(lock + "LockCodeMinLength"));
        assertEquals("5", server.result(lock + "LockCodeMaxAttempts"));
        assertEquals("60000", server.result(lock + "MaxAutoLockPeriod"));
        assertEquals("200", server.status("Replace", lock + "LockNow"));
        assertTrue(keyguard.isKeyguardLocked());

        // At boot the receiver puts back the policy the server set.
        new ActivationPreferences(app).setAppActivationStatus(true);
        dpm.setPasswordMinimumLength(admin, 0);
        dpm.setMaximumFailedPasswordsForWipe(admin, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(5, dpm.getMaximumFailedPasswordsForWipe(admin));

        // LockLevel 1 clears the policy, sets the stored lock code and locks.
        shadowOf(keyguard).setKeyguardLocked(false);
        server = session(app, replace(lock + "LockCode", "1234") + replace(lock + "LockLevel", "1"), null);
        assertEquals("200", server.status("Replace", lock + "LockLevel"));
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void lostModeLocksAndTellsTheUserThenShowsTheLastLocation() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        Robolectric.buildService(BackgroundBroadcastService.class).create(); // started at boot
        DmServer server = session(app, replace("./TerminalSecurity/LostMode", "1") + get("./TerminalSecurity/LostMode"), null);
        assertEquals("200", server.status("Replace", "./TerminalSecurity/LostMode"));
        assertEquals("1", server.result("./TerminalSecurity/LostMode"));
        assertTrue(keyguard.isKeyguardLocked());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification("Dpc_Notification", 127));

        new LostModeManager(app).setLastLocationDate(1700000000000L);
        List<Intent> shown = new ArrayList<>();
        session(app, replace("./TerminalSecurity/LostMode", "0"), shown::add);
        assertEquals(DialogActivity.class.getName(), shown.get(0).getComponent().getClassName());
        assertTrue(shown.get(0).getStringExtra("Message").startsWith("Lost mode is off."));
        assertEquals("", new LostModeManager(app).getLastLocationDate());
        assertNull(shadowOf(notifications).getNotification("Dpc_Notification", 127));
    }

    @Test
    public void efrpidSetsTheFlagAndTheIdsInOneBundle() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        DmServer server = session(app, replace("./TerminalSecurity/EFRPID", ""), null);
        assertEquals("200", server.status("Replace", "./TerminalSecurity/EFRPID"));
        Bundle gms = dpm.getApplicationRestrictions(admin, "com.google.android.gms");
        assertTrue(gms.getBoolean("disableFactoryResetProtectionAdmin"));
        assertEquals("", gms.getString("factoryResetProtectionAdmin"));
    }

    @Test
    public void messageWithSoundShowsTheDialogWithAnAlertUntilConfirmed() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        String message = "./TerminalSecurity/Message/";
        List<Intent> shown = new ArrayList<>();
        session(app, replace(message + "Title", "Notice") + replace(message + "Content", "Call the help desk")
                + replace(message + "Sound", "1"), shown::add);
        Intent dialog = shown.get(0);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertTrue(dialog.getBooleanExtra("Sound", false));

        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        Dialog shownDialog = ShadowDialog.getLatestDialog();
        assertTrue(shownDialog.isShowing());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));
        ((androidx.appcompat.app.AlertDialog) shownDialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification("AttentionAlert", 7411));
    }

    @Test
    public void partialWipeOfContactsDeletesThem() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        DmServer server = session(app, exec("./TerminalSecurity/PartialWipe/Contacts"), null);
        assertEquals("200", server.status("Exec", "./TerminalSecurity/PartialWipe/Contacts"));
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(ContactsContract.RawContacts.CONTENT_URI));
    }
}

package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;

import dmserver.DmServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/**
 * The agent is deactivated when the server refuses its credentials or the user removes the
 * admin. MobitSync runs the session as Session does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionRunner.EnrollmentId.class)
public class DeactivationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

    @Before
    public void activatedAdmin() {
        shadowOf(dpm).setActiveAdmin(admin);
        new ActivationPreferences(app).setAppActivationStatus(true);
    }

    @Test
    public void aServerRefusingTheCredentialsDeactivatesTheAgent() throws Exception {
        // the activated settings an older version kept in its own preferences file
        app.getSharedPreferences("MobitPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean(ActivationPreferences.APP_ACTIVATED, true).putString(ActivationPreferences.MSISDN_KEY, "12345678").commit();
        try (DmServer server = new DmServer("client", "other", "server", "spass")) {
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass");
            assertTrue(ActivationUtils.isActivated(app));

            assertFalse(new MobitSync(app, profile).execute());
        }
        assertFalse(ActivationUtils.isActivated(app));
        assertFalse(ActivationUtils.isProfileInstalled(app));
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
        // the older file is cleared too, so it no longer reads as activated
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new ActivationPreferences(app).getActivationPreferencesFile(app));
    }

    @Test
    public void removingTheAdminSendsTheUnenrollAlertAndResetsTheAgent() throws Exception {
        try (DmServer server = new DmServer("client", "cpass", "server", "spass")) {
            Profile profile = SessionRunner.install(app, server.start(120), "client", "cpass", "server", "spass");

            // The system removes the admin and tells its receiver.
            dpm.removeActiveAdmin(admin);
            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new ActivationPreferences(app).getUnenrollRequestedStatus());

            assertTrue(new MobitSync(app, profile).execute());

            boolean unenroll = false;
            for (Element alert : server.received("Alert"))
                unenroll |= "1226".equals(alert.getElementsByTagName("Data").item(0).getTextContent());
            assertTrue(unenroll);
        }
        assertFalse(ActivationUtils.isActivated(app));
    }

    @Test
    public void removingTheAdminResetsTheAgentThoughNoRequestLeft() throws Exception {
        // a server address no connection is opened for: every attempt fails before the request
        Profile profile = SessionRunner.install(app, "dm.example/dm", "client", "cpass", "server", "spass");
        dpm.removeActiveAdmin(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new MobitSync(app, profile).execute());
        assertFalse(ActivationUtils.isActivated(app));
    }
}

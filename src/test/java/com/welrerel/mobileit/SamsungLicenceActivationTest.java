package com.welrerel.mobileit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.quavarel.device.functions.KnoxDevice;
import com.welrerel.mobileit.utils.ActivationError;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;

import activationserver.ActivationServer;
import dmserver.DmServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** On a Samsung device the server marks safe, activation stops with Knox's refusal of the licence. */
@RunWith(RobolectricTestRunner.class)
public class SamsungLicenceActivationTest
{
    @After
    public void freshProcess()
    {
        KnoxDevice.fresh();
    }

    @Test
    public void refusedKnoxLicenceStopsActivationWithItsCode() throws Exception
    {
        KnoxDevice.of("samsung");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        try (DmServer trust = new DmServer("client", "cpass", "server", "spass");
             ActivationServer server = new ActivationServer()) {
            trust.start(120);
            server.add(new ActivationServer.Account("06123456", "654321", ActivationServer.DEVICE_OWNER,
                    "client", "cpass", "server", "spass", "https://127.0.0.1:1/dm"));
            server.start(LauncherForm.servicePort(app), 120);
            ActivationPreferences prefs = new ActivationPreferences(app);
            // The work account steps of an owner activation are behind us.
            prefs.setAfwEnvSupported(true);
            prefs.setAfwAccntAdded(true);

            ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class,
                    LauncherForm.activate(app, "06123456", "654321")).create();
            long end = System.currentTimeMillis() + 60000;
            while (loading.get().activationTask != null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            Intent error = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivationError.getMessage(app, 201), error.getStringExtra("message"));
            assertEquals(201, prefs.getSamsungLicenseStatus());
            assertTrue(String.join(" ", server.requests()).contains("action=modern_samsung_license"));
            assertFalse(String.join(" ", server.requests()).contains("action=get_bootstrap"));
        }
    }
}

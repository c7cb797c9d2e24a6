package com.welrerel.omadm.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.Scheduler;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsReceiverTest
{
    /**
     * After its own update the agent, a plain device admin (no owner), gets its activation flag,
     * scheduler and notification channel back and triggers a session, through the manifest
     * receiver of MY_PACKAGE_REPLACED.
     */
    @Test
    public void selfUpdateRestoresAPlainAdminAgent()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
        Profile profile = new Profile();
        profile.name = "server";
        profile.client_username = "client";
        profile.client_password = "cpass";
        profile.server_username = "server";
        profile.server_password = "spass";
        profile.server_address = "https://127.0.0.1:8443/dm";
        ProfileDB db = ProfileDB.open(app);
        db.add(profile);
        db.close();
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setMsisdn("0600000000");

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getAppActivationStatus());
        assertTrue(Scheduler.isScheduled(app));
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(app.getString(R.string.channel_default_id)));
        Intent trigger = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(EventsBroadcaster.EVENT_TRIGGER_ACCEPTED, trigger.getAction());
    }
}

package com.welrerel.omadm.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.SessionRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Play services' word that the managed account expired, sent to the manifest receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidForWorkReceiverTest {

    @Test
    public void anActivatedOwnerRecordsTheExpiredAccount() {
        Application app = RuntimeEnvironment.getApplication();
        ActivationPreferences prefs = new ActivationPreferences(app);
        Intent expired = new Intent().setComponent(new ComponentName(app, AndroidForWorkReceiver.class))
                .putExtra("account", new Account("user@work.example", "com.google.work"));

        // Not yet activated: ignored.
        app.sendBroadcast(expired);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getAfwAccntExpired());

        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, DeviceAdminReceiver.class));
        prefs.setAppActivationStatus(true);
        SessionRunner.install(app, "https://127.0.0.1/dm", "client", "cpass", "server", "spass");
        app.sendBroadcast(expired);
        shadowOf(Looper.getMainLooper()).idle();
        prefs = new ActivationPreferences(app);
        assertTrue(prefs.getAfwAccntExpired());
        assertEquals("user@work.example", prefs.getAfwExpiredAccountName());
    }
}

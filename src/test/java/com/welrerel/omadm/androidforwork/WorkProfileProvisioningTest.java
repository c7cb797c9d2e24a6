package com.welrerel.omadm.androidforwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The work-profile path: once the system has made the profile with this app as its owner, the
 * admin receiver stores the activation data handed over and relaunches activation there.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkProfileProvisioningTest {

    @Test
    public void profileProvisioningCompleteRelaunchesActivationOnTheWorkSide() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setProfileOwner(admin);
        PersistableBundle extras = new PersistableBundle();
        extras.putString(ProvisioningManager.DATA_MSISDN, "12345678");
        extras.putString(ProvisioningManager.DATA_ACTIVATION_CODE, "654321");
        extras.putString(ProvisioningManager.DATA_ACTIVATION_MODE, "WORK");
        extras.putString(ProvisioningManager.DATA_CONNECTION_URL, "https://127.0.0.1:8443/wp");

        new DeviceAdminReceiver().onProfileProvisioningComplete(app, new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welrerel.mobileit.ActivationActivity", launched.getComponent().getClassName());
        assertTrue(launched.getBooleanExtra(DeviceAdminReceiver.LAUNCH_ACTIVATION, false));
        ActivationPreferences prefs = new ActivationPreferences(app);
        assertEquals("12345678", prefs.getMsisdn());
        assertEquals("654321", prefs.getActivationCode());
        assertEquals("WORK", prefs.getAppActivationMode());
        assertEquals("https://127.0.0.1:8443/wp", prefs.getWPActivationUrl());
    }
}

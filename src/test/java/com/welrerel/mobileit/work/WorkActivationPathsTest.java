package com.welrerel.mobileit.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two work paths from activation, on a device where the system's provisioning made this app
 * device owner, with Play Store and Play services installed.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkActivationPathsTest {

    private Application app;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Not activated yet, whatever an earlier test left in the process-wide settings database.
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setAppActivationStatus(false);
        prefs.setAfwEnvSupported(false);
        prefs.setAppActivationMode("");
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void theDeviceOwnerPathReachesTheActivationFormAfterTheWorkingEnvironment() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        install("com.android.vending", 80711100);
        install("com.google.android.gms", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        Robolectric.buildActivity(ActivationActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivateDeviceOwnerActivity.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(ActivateDeviceOwnerActivity.class, next).setup();
        for (int i = 0; i < 200 && next != null && !next.getComponent().getClassName().equals(ActivationActivity.class.getName()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            next = started != null ? started : next;
        }
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new ActivationPreferences(app).getAfwEnvSupported());
        // Back on the launcher, the activation form shows.
        ActivationActivity form = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        assertNotNull(form.findViewById(R.id.editText1));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void workModeAfterProvisioningFinishesOnceOwnershipIsGivenUp() {
        // Robolectric ignores the WORK path's clearDeviceOwnerApp; the platform takes ownership away.
        shadowOf(dpm).setDeviceOwner(null);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ztp_extra_activation_mode", "WORK");
        Intent provisioned = new Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);

        PolicyComplianceActivity activity = Robolectric.buildActivity(PolicyComplianceActivity.class, provisioned).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theWorkProfilePathSendsTheProvisioningRequest() {
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setMsisdn("12345678");
        prefs.setActivationCode("654321");
        prefs.setAppActivationMode("FMWP");

        ProfileActivationActivity activity = Robolectric.buildActivity(ProfileActivationActivity.class).setup().get();
        activity.findViewById(R.id.profile_activation_start).performClick();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.getAction());
        PersistableBundle extras = request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("12345678", extras.getString("msisdn"));
        assertEquals("654321", extras.getString("activation_code"));
        // A device owner's affiliated profile skips the user's consent.
        assertNotNull(extras.getString("AFFILIATION_ID"));
        assertTrue(request.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_USER_CONSENT, false));
    }
}

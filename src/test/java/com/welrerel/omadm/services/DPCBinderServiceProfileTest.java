package com.welrerel.omadm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.IDPCBinderServiceProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The work profile's binder, as the app on the personal side uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DPCBinderServiceProfileTest {

    @Test
    public void theBinderListsTheProfileAppsLocksAndDeletesTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setProfileOwner(admin);
        shadowOf(dpm).setActiveAdmin(admin);
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.versionName = "2.1";
        shadowOf(app.getPackageManager()).installPackage(mail);

        IDPCBinderServiceProfile binder = IDPCBinderServiceProfile.Stub.asInterface(
                Robolectric.buildService(DPCBinderServiceProfile.class).create().get().onBind(new Intent()));

        assertTrue(binder.getProfileApps(), binder.getProfileApps().contains(
                "id=com.example.mail;Name=com.example.mail;Version=2.1;System=0;Blocked=0;AfwHidden=-1;Profile=profile;\r\n"));
        binder.lockNow();
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        binder.deleteProfile();
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }
}

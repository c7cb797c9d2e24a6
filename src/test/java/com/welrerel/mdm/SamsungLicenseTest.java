package com.welrerel.mdm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.welrerel.omadm.ActivationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SamsungLicenseTest
{
    /** Knox's licence check refuses the key: the receiver holds Knox's code and the status is stored. */
    @Test
    public void refusedLicenceGivesKnoxErrorCode()
    {
        ShadowBuild.setManufacturer("samsung");
        Context context = RuntimeEnvironment.getApplication();
        SamsungLicenseReceiver receiver = new SamsungLicenseReceiver();
        IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

        SamsungLicenseUtils.ActivateLicense(context, "a-licence-key");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(201, receiver.success);

        SamsungLicenseUtils.ActivateBackwardsCompatibleLicense(context, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, receiver.success);
        assertEquals(101, new ActivationPreferences(context).getSamsungLicenseStatus());
    }
}

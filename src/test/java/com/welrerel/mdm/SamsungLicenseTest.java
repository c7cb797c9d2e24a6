package com.welrerel.mdm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.quavarel.device.functions.KnoxDevice;
import com.welrerel.omadm.ActivationPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SamsungLicenseTest
{
    @After
    public void freshProcess()
    {
        KnoxDevice.fresh();
    }

    /** Before Knox 3 the legacy licence manager answers: its refusal reaches the receiver and is stored. */
    @Test
    public void legacyLicenceRefusalGivesItsCode()
    {
        KnoxDevice.of("samsung");
        Context context = RuntimeEnvironment.getApplication();
        SamsungLicenseReceiver receiver = new SamsungLicenseReceiver();
        IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);

        SamsungLicenseUtils.ActivateBackwardsCompatibleLicense(context, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, receiver.success);
        assertEquals(101, new ActivationPreferences(context).getSamsungLicenseStatus());
    }
}

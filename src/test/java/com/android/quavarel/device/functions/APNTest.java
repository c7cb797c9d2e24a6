package com.android.quavarel.device.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APNTest {

    private APN apns;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("20801");
        apns = new APN(app);
    }

    @Test
    public void typesSplitTheCurrentOperatorsApnsAndThePreferredOneIsKept() {
        long internet = apns.add(new APN.Carrier().put2(APN.Carrier.APN, "internet").setTypes("default"));
        long mms = apns.add(new APN.Carrier().put2(APN.Carrier.APN, "mms.op").setTypes("default", "mms"));

        assertEquals("208", apns.get(internet).getValue(APN.Carrier.MCC));
        assertArrayEquals(new Long[] { internet, mms }, apns.getIdsByTypeExcluded("mms", false));
        assertArrayEquals(new Long[] { mms }, apns.getIdsByType("mms", true));

        assertTrue(apns.setPreferredApn(mms));
        assertEquals("mms.op", apns.getPreferredApn().getValue(APN.Carrier.APN));

        assertTrue(apns.update(internet, apns.get(internet).put2(APN.Carrier.APN, "web")));
        assertEquals("web", apns.get(internet).getValue(APN.Carrier.APN));
        assertTrue(apns.delete(internet));
        assertNull(apns.get(internet));
    }
}

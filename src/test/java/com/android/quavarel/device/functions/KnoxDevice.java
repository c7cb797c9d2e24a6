package com.android.quavarel.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.security.SecurityCheck;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Test helper: the device of the given maker as a fresh process meets it (no Knox facade,
 * enterprise info, security check or Knox state yet). Tests that used it call fresh() when done,
 * so that the tests after them don't meet a Samsung device's cached state.
 */
public final class KnoxDevice
{
    private KnoxDevice()
    {
    }

    public static void of(String manufacturer)
    {
        fresh();
        ShadowBuild.setManufacturer(manufacturer);
    }

    public static void fresh()
    {
        ReflectionHelpers.setStaticField(KnoxPolicyManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseEnterpriseInfo.class, "first_run", true);
        ReflectionHelpers.setStaticField(BaseEnterpriseInfo.class, "instance", null);
        ReflectionHelpers.setStaticField(SecurityCheck.class, "securityCheck", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(EnterpriseDeviceManager.class, "admins")).clear();
    }
}

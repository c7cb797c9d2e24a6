package com.android.quavarel.device.functions;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.welrerel.omadm.BaseEnterpriseInfo;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Test helper: the device of the given maker as a fresh process meets it (no Knox facade, enterprise info or Knox state yet). */
public final class KnoxDevice
{
    private KnoxDevice()
    {
    }

    public static void of(String manufacturer)
    {
        ShadowBuild.setManufacturer(manufacturer);
        ReflectionHelpers.setStaticField(KnoxPolicyManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BaseEnterpriseInfo.class, "first_run", true);
        ReflectionHelpers.setStaticField(BaseEnterpriseInfo.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(EnterpriseDeviceManager.class, "admins")).clear();
    }
}

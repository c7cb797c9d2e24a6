package com.android.quavarel.device.functions;

import com.android.quavarel.knox.StateController;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RoamingPolicy;

/**
 * The getters and setters do not pair by name. isReady reads roaming data while setReady writes
 * sync, and isSecure reads sync while setSecure writes data.
 */
public class RoamingController implements StateController
{
    private RoamingPolicy roamingPolicy;

    RoamingController(EnterpriseDeviceManager edm)
    {
        roamingPolicy = edm.getRoamingPolicy();
    }

    @Override
    public boolean isReady()
    {
        return roamingPolicy.isRoamingDataEnabled();
    }

    /**
     * Each setter writes the value and then reads it back. It returns true only when the read-back
     * equals the requested value.
     */
    @Override
    public boolean setReady(boolean value)
    {
        roamingPolicy.setRoamingSync(value);
        return roamingPolicy.isRoamingSyncEnabled() == value;
    }

    @Override
    public boolean isConnected()
    {
        return roamingPolicy.isRoamingPushEnabled();
    }

    @Override
    public boolean setConnected(boolean value)
    {
        roamingPolicy.setRoamingPush(value);
        return roamingPolicy.isRoamingPushEnabled() == value;
    }

    @Override
    public boolean setSecure(boolean value)
    {
        roamingPolicy.setRoamingData(value);
        return roamingPolicy.isRoamingDataEnabled() == value;
    }

    @Override
    public boolean isSecure()
    {
        return roamingPolicy.isRoamingSyncEnabled();
    }
}

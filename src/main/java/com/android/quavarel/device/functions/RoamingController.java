/*
 * Sets and reads the roaming sync, push and data policies through the StateController interface.
 * It uses one RoamingPolicy fetched from the device manager at construction.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.StateController;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RoamingPolicy;

/**
 * Each method forwards to the RoamingPolicy call of the same name, for roaming sync, push or
 * data.
 */
public class RoamingController implements StateController
{
    private RoamingPolicy roamingPolicy;

    RoamingController(EnterpriseDeviceManager edm)
    {
        roamingPolicy = edm.getRoamingPolicy();
    }

    @Override
    public boolean isRoamingDataEnabled()
    {
        return roamingPolicy.isRoamingDataEnabled();
    }

    @Override
    public boolean setRoamingSync(boolean value)
    {
        // The setters ignore the policy call's own outcome and read the state back instead. They
        // return true only when the state now equals value: setting true then reading true gives
        // true, while reading false gives false.
        roamingPolicy.setRoamingSync(value);
        return roamingPolicy.isRoamingSyncEnabled() == value;
    }

    @Override
    public boolean isRoamingPushEnabled()
    {
        return roamingPolicy.isRoamingPushEnabled();
    }

    @Override
    public boolean setRoamingPush(boolean value)
    {
        roamingPolicy.setRoamingPush(value);
        return roamingPolicy.isRoamingPushEnabled() == value;
    }

    @Override
    public boolean setRoamingData(boolean value)
    {
        roamingPolicy.setRoamingData(value);
        return roamingPolicy.isRoamingDataEnabled() == value;
    }

    @Override
    public boolean isRoamingSyncEnabled()
    {
        return roamingPolicy.isRoamingSyncEnabled();
    }
}

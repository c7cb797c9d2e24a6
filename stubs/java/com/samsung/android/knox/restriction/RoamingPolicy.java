/* Stand-in for the Knox SDK's roaming policy: sync, push and data while roaming. */
package com.samsung.android.knox.restriction;

public class RoamingPolicy {
    private boolean sync = true, push = true, data = true;

    public void setRoamingSync(boolean enable) { sync = enable; }
    public boolean isRoamingSyncEnabled() { return sync; }
    public void setRoamingPush(boolean enable) { push = enable; }
    public boolean isRoamingPushEnabled() { return push; }
    public void setRoamingData(boolean enable) { data = enable; }
    public boolean isRoamingDataEnabled() { return data; }
}

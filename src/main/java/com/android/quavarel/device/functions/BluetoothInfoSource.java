/*
 * Adapter queries and actions that BluetoothInfoCache implements or leaves to subclasses; scan
 * mode and state come as int codes.
 */
package com.android.quavarel.device.functions;

interface BluetoothInfoSource {
    public String getAddress();
    public String getName();
    public void setName(String name);
    public int getScanMode();
    public int getState();
    public boolean isAdapterOn();
    public boolean isDiscoverable();
    public boolean isDiscovering();
    public void startDiscovery();
}

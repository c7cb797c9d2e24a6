/*
 * Base for a refreshable cache of Bluetooth adapter data, held as DeviceInfo values under Integer
 * keys. Loading and the raw adapter queries are left to subclasses. The two text helpers turn
 * BluetoothAdapter's int scan mode and state codes into readable labels, and toString joins those
 * labels with the other queries into one report.
 */
package com.android.quavarel.device.functions;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.android.quavarel.device.utils.Enableable;
import com.android.quavarel.device.utils.RefreshableDataCacher;

abstract class BluetoothInfoCache extends RefreshableDataCacher<Integer, Bluetooth.DeviceInfo>
    implements Enableable, BluetoothInfoSource {

    protected BluetoothInfoCache(Context context) {
        super(context);
    }

    @Override
    public final boolean isDiscoverable() {
        // True only for SCAN_MODE_CONNECTABLE_DISCOVERABLE; plain connectable or none gives false.
        return getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    @Override
    protected abstract void load();

    @Override
    public String toString() {
        // Builds six lines, each ending in a newline. A null label from the text helpers prints as
        // the word null, so SCAN_MODE_CONNECTABLE gives "ScanMode: Connectable" while an unknown
        // code gives "ScanMode: null".
        String str = "";

        str += "Address: " + getAddress() + "\n";
        str += "Name: " + getName() + "\n";
        str += "ScanMode: " + getScanModeText() + "\n";
        str += "State: " + getStateText() + "\n";
        str += "isDiscovering: " + isDiscovering() + "\n";
        str += "isEnabled: " + isEnabled() + "\n";

        return str;
    }

    @Override
    protected final Class<Integer> getKeyClass() {
        // Tells the parent cacher that its keys are Integers.
        return Integer.class;
    }

    public final String getScanModeText() {
        switch (getScanMode()) {
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "Connectable and discoverable";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "Connectable";
            case BluetoothAdapter.SCAN_MODE_NONE:
                return "none";
            default:
                // Any scan mode code other than the three listed gives null instead of a label.
                return null;
        }
    }

    public final String getStateText() {
        switch (getState()) {
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "Turning off";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "Turning on";
            case BluetoothAdapter.STATE_ON:
                return "On";
            case BluetoothAdapter.STATE_OFF:
                return "Off";
            default:
                return null;
        }
    }
}

/*
 * Gives one Bluetooth interface over three backends and caches paired devices. The constructor
 * picks a controller once, from Build.PRODUCT and the SDK level, and each public adapter method,
 * load() and getKeyClass() forward to it with no logic of their own. AdapterController calls
 * BluetoothAdapter directly, ServiceController reaches the system "bluetooth" service by method
 * name through ReflectUtils, and DummyController returns fixed values. Paired devices are read
 * only by AdapterController.load(). It turns each bonded device into a DeviceInfo, whose fields
 * can only be set through DeviceInfo.Builder, and stores it under an Integer position key.
 */
package com.android.quavarel.device.functions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.android.quavarel.device.utils.Enableable;
import com.android.quavarel.device.utils.RefreshableDataCacher;
import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ReflectUtils;

import java.util.Set;

/**
 * Chooses a backend at construction and forwards every adapter call to it.
 */
public class Bluetooth extends RefreshableDataCacher<Integer, Bluetooth.DeviceInfo> implements BluetoothInfoSource, Enableable, Tag {

    /**
     * Backend for SDK 5 and later. It takes the default adapter once at construction and calls it
     * directly for every operation.
     */
    private static class AdapterController extends BluetoothInfoCache {

        private BluetoothAdapter adapter;

        AdapterController(Context context) {
            super(context);
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        @Override
        public boolean isAdapterOn() {
            return adapter.cancelDiscovery();
        }

        @Override
        public void enable() {
            adapter.enable();
        }

        @Override
        public String getName() {
            return adapter.getName();
        }

        @Override
        public int getState() {
            // Each state read on this backend also writes a log entry, so frequent polling
            // produces one entry per call.
            Logger2.log("Bluetooth5", "Getting the bluetooth state", context);
            return adapter.getState();
        }

        @Override
        public boolean isEnabled() {
            return adapter.isEnabled();
        }

        @Override
        public void setName(String s) {
            adapter.setName(s);
        }

        @Override
        public void disable() {
            adapter.disable();
        }

        @Override
        public boolean isDiscovering() {
            return adapter.isDiscovering();
        }

        @Override
        public int getScanMode() {
            return adapter.getScanMode();
        }

        @Override
        public void startDiscovery() {
            adapter.startDiscovery();
        }

        @Override
        public String getAddress() {
            return adapter.getAddress();
        }

        /**
         * Each paired device is keyed by the map size before the put, giving 0, 1, 2 and so on in
         * iteration order.
         */
        @Override
        protected void load() {
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            // A null set is treated as no paired devices.
            if (paired == null) {
                return;
            }
            for (BluetoothDevice d : paired) {
                // Name, address and bond state are copied at load time, so a stored DeviceInfo
                // does not follow later changes to the device; a new load is needed to pick them
                // up.
                values.put(values.size(), new DeviceInfo.Builder()
                        .address(d.getAddress())
                        .name(d.getName())
                        .state(d.getBondState())
                        .build());
            }
        }
    }

    /**
     * Used on the emulator product "sdk". Every call does nothing or returns a fixed value.
     */
    private static class DummyController extends BluetoothInfoCache {

        DummyController(Context context) {
            super(context);
        }

        @Override
        public boolean isAdapterOn() {
            return false;
        }

        @Override
        public void enable() {

        }

        @Override
        public String getName() {
            return "DUMMY-NAME";
        }

        @Override
        public int getState() {
            // State 0 matches none of the adapter state constants in this class, which run from
            // STATE_OFF to STATE_TURNING_OFF (10 to 13).
            return 0;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void setName(String s) {

        }

        @Override
        public void disable() {

        }

        @Override
        public boolean isDiscovering() {
            return false;
        }

        @Override
        public int getScanMode() {
            // Scan mode 0 likewise matches none of SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE or
            // SCAN_MODE_CONNECTABLE_DISCOVERABLE (20, 21 and 23).
            return 0;
        }

        @Override
        public void startDiscovery() {

        }

        @Override
        public String getAddress() {
            return "DUMMY-ADDRESS";
        }

        @Override
        protected void load() {

        }
    }

    /**
     * Calls the system bluetooth service through reflection.
     */
    private static class ServiceController extends BluetoothInfoCache {

        /**
         * The object returned for this service name is never cast to a type. Every call on it goes
         * through ReflectUtils by method name, so each method name is checked only when that call
         * runs.
         */
        private static final String SERVICE_NAME = "bluetooth";
        private Object service;

        ServiceController(Context context) {
            super(context);
            this.service = context.getSystemService(SERVICE_NAME);
        }

        @Override
        public boolean isAdapterOn() {
            // Null parameter types and null arguments select a method with no parameters. The cast
            // unboxes the result, so a null return would throw NullPointerException here. The same
            // holds for getState, isEnabled, isDiscovering and getScanMode below.
            return (Boolean) ReflectUtils.invokeMethod(service,
                    "stopDiscovery", null, null);
        }

        @Override
        public void enable() {
            ReflectUtils.invokeMethod(service, "enable", null, null);
        }

        @Override
        public String getName() {
            Object out = ReflectUtils.invokeMethod(service, "getName", null, null);
            return (String) out;
        }

        @Override
        public int getState() {
            Object out = ReflectUtils.invokeMethod(service, "getState", null, null);
            return (Integer) out;
        }

        @Override
        public boolean isEnabled() {
            Object out = ReflectUtils.invokeMethod(service, "isEnabled", null, null);
            return (Boolean) out;
        }

        @Override
        public void setName(String s) {
            // Unlike the no-argument calls, this one passes a parameter type array so that the
            // one-String form of setName is looked up, and the argument array matches it by
            // position.
            ReflectUtils.invokeMethod(service, "setName",
                    new Class<?>[] {
                        String.class
                    }, new String[] {
                        s
                    });
        }

        @Override
        public void disable() {
            ReflectUtils.invokeMethod(service, "disable", null, null);
        }

        @Override
        public boolean isDiscovering() {
            Object out = ReflectUtils.invokeMethod(service, "isDiscovering", null, null);
            return (Boolean) out;
        }

        @Override
        public int getScanMode() {
            Object out = ReflectUtils.invokeMethod(service, "getScanMode", null, null);
            return (Integer) out;
        }

        @Override
        public void startDiscovery() {
            ReflectUtils.invokeMethod(service, "startDiscovery", null, null);
        }

        @Override
        public String getAddress() {
            Object out = ReflectUtils.invokeMethod(service, "getAddress", null, null);
            return (String) out;
        }

        /**
         * Returns without adding entries, so this backend and DummyController never report any
         * paired devices.
         */
        @Override
        protected void load() {

        }
    }

    /**
     * A value object for one paired device. The constructor is private and there are no setters,
     * so outside this class its fields are set only through Builder, whose constructor and methods
     * are package-private.
     */
    public static class DeviceInfo implements Cloneable {
        /**
         * These equal BluetoothDevice.BOND_BONDED, BOND_BONDING and BOND_NONE, so getBondState()
         * values can be stored and compared directly.
         */
        public static final int STATE_BONDED = 12;

        public static final int STATE_BONDING = 11;

        public static final int STATE_NONE = 10;

        public static class Builder {

            /**
             * Each builder keeps one mutable instance, and every setter writes into it. Only
             * build() hands out copies of it.
             */
            private DeviceInfo device;

            Builder() {
                device = new DeviceInfo();
            }

            DeviceInfo build() {
                // build() returns a copy, so later builder calls do not change a DeviceInfo that
                // was already built.
                return (DeviceInfo) device.clone();
            }

            Builder address(String address) {
                device.address = address;
                return this;
            }

            Builder name(String name) {
                device.name = name;
                return this;
            }

            Builder state(int state) {
                device.stateInt = state;
                return this;
            }
        }

        private String address, name;

        private int stateInt;

        private DeviceInfo() {
        }

        @Override
        public Object clone() {
            // DeviceInfo implements Cloneable, so super.clone() does not throw
            // CloneNotSupportedException. The copy is shallow, which is enough because every field
            // is a String or an int.
            try {
                return super.clone();
            } catch (Exception e) {
                Logger2.logError(e);
                return null;
            }
        }

        public String getAddress() {
            return address;
        }

        public String getStateName() {
            // Any value other than the three bond states gives null.
            switch (stateInt) {
                case STATE_NONE:
                    return "NONE";
                case STATE_BONDING:
                    return "BONDING";
                case STATE_BONDED:
                    return "BONDED";
                default:
                    return null;
            }
        }

        /**
         * Returns the raw bond code. A bonded device gives 12, which equals STATE_BONDED, and
         * getStateName() maps the same number to "BONDED".
         */
        public int getState2() {
            return stateInt;
        }

        public String getName2() {
            return name;
        }

        @Override
        public String toString() {
            // An unnamed, unbonded device prints as "name=null, address=..., stateInt=10", because
            // %s formats a null reference as the word null.
            return String.format("name=%s, address=%s, stateInt=%d", name, address, stateInt);
        }
    }

    /**
     * Bluetooth adapter is turned off.
     */
    public static final int STATE_OFF = 10;

    /**
     * Bluetooth adapter is being turning on.
     */
    public static final int STATE_TURNING_ON = 11;

    /**
     * Bluetooth adapter is on.
     */
    public static final int STATE_ON = 12;

    /**
     * Bluetooth adapter is being turning off.
     */
    public static final int STATE_TURNING_OFF = 13;

    /**
     * These equal BluetoothAdapter's SCAN_MODE_NONE, SCAN_MODE_CONNECTABLE and
     * SCAN_MODE_CONNECTABLE_DISCOVERABLE values.
     */
    public static final int SCAN_MODE_NONE = 20;

    public static final int SCAN_MODE_CONNECTABLE = 21;

    public static final int SCAN_MODE_CONNECTABLE_DISCOVERABLE = 23;

    /**
     * Assigned only in the constructor and never reassigned. Construction either sets it or
     * throws, so the forwarding methods call it without a null check.
     */
    private BluetoothInfoCache controller;

    public Bluetooth(Context context) {
        super(context);
        // The emulator product is checked first, so it gets the dummy backend whatever its SDK
        // level.
        if ("sdk".equals(Build.PRODUCT)) {
            controller = new DummyController(context);
        } else {
            // For example, an SDK level of 4 selects ServiceController, 5 or more selects
            // AdapterController, and 3 reaches the throw below.
            int sdk = Build.VERSION.SDK_INT;
            // BluetoothAdapter exists from SDK 5, so SDK 4 reaches the service through reflection.
            // Anything lower fails at construction.
            if (sdk == 4) {
                controller = new ServiceController(context);
            } else if (sdk >= 5) {
                controller = new AdapterController(context);
            } else {
                throw new RuntimeException("Couldn't initialize Bluetooth");
            }
        }
        // refresh() runs only after a controller is chosen, because load() forwards to it.
        refresh();
    }

    @Override
    public void disable() {
        controller.disable();
    }

    @Override
    public void enable() {
        controller.enable();
    }

    @Override
    public String getAddress() {
        return controller.getAddress();
    }

    @Override
    public String getName() {
        return controller.getName();
    }

    @Override
    public int getScanMode() {
        return controller.getScanMode();
    }

    @Override
    public int getState() {
        return controller.getState();
    }

    @Override
    public boolean isAdapterOn() {
        return controller.isAdapterOn();
    }

    /**
     * None of the three controllers here defines isDiscoverable, so this call runs the method they
     * inherit from BluetoothInfoCache.
     */
    @Override
    public boolean isDiscoverable() {
        return controller.isDiscoverable();
    }

    @Override
    public boolean isDiscovering() {
        return controller.isDiscovering();
    }

    @Override
    public boolean isEnabled() {
        return controller.isEnabled();
    }

    /**
     * Entries go into the controller's own map through its load(). Of the three backends, only
     * AdapterController adds any.
     */
    @Override
    protected void load() {
        controller.load();
    }

    /**
     * The key class is Integer by type, matching the position keys that AdapterController.load()
     * assigns.
     */
    @Override
    protected Class<Integer> getKeyClass() {
        return controller.getKeyClass();
    }

    @Override
    public void setName(String s) {
        controller.setName(s);
    }

    @Override
    public void startDiscovery() {
        controller.startDiscovery();
    }
}

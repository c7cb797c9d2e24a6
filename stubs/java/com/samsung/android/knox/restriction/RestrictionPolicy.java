/*
 * Stand-in for the Knox SDK's restriction policy: each feature is allowed until an admin turns it
 * off. The boolean passed to the queries (whether the device shows a message) changes nothing.
 */
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
    private final Map<String, Boolean> allowed = new HashMap<>();

    private boolean set(String feature, boolean allow) {
        allowed.put(feature, allow);
        return true;
    }

    private boolean get(String feature) {
        Boolean allow = allowed.get(feature);
        return allow == null || allow;
    }

    public boolean allowBluetooth(boolean allow) { return set("bluetooth", allow); }
    public boolean isBluetoothEnabled(boolean showMsg) { return get("bluetooth"); }
    public boolean setCameraState(boolean enable) { return set("camera", enable); }
    public boolean isCameraEnabled(boolean showMsg) { return get("camera"); }
    public boolean setScreenCapture(boolean enable) { return set("screenCapture", enable); }
    public boolean isScreenCaptureEnabled(boolean showMsg) { return get("screenCapture"); }
    public boolean allowWiFi(boolean allow) { return set("wifi", allow); }
    public boolean isWiFiEnabled(boolean showMsg) { return get("wifi"); }
    public boolean setBackup(boolean enable) { return set("backup", enable); }
    public boolean isBackupAllowed(boolean showMsg) { return get("backup"); }
    public boolean setSdCardState(boolean enable) { return set("sdCard", enable); }
    public boolean isSdCardEnabled() { return get("sdCard"); }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("usbMediaPlayer", enable); }
    public boolean isUsbMediaPlayerAvailable(boolean showMsg) { return get("usbMediaPlayer"); }
    public boolean setWifiTethering(boolean enable) { return set("wifiTethering", enable); }
    public boolean isWifiTetheringEnabled() { return get("wifiTethering"); }
    public boolean setClipboardEnabled(boolean enable) { return set("clipboard", enable); }
    public boolean isClipboardAllowed(boolean showMsg) { return get("clipboard"); }
    public boolean allowFactoryReset(boolean allow) { return set("factoryReset", allow); }
    public boolean isFactoryResetAllowed() { return get("factoryReset"); }
    public boolean allowGoogleCrashReport(boolean allow) { return set("googleCrashReport", allow); }
    public boolean isGoogleCrashReportAllowed() { return get("googleCrashReport"); }
    public boolean allowSettingsChanges(boolean allow) { return set("settingsChanges", allow); }
    public boolean isSettingsChangesAllowed(boolean showMsg) { return get("settingsChanges"); }
    public boolean setCellularData(boolean enable) { return set("cellularData", enable); }
    public boolean isCellularDataAllowed() { return get("cellularData"); }
}

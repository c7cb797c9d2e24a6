/*
 * Applies and reads Knox device restrictions through the FeatureFlags interface. These cover
 * cellular data, Wi-Fi and tethering, Bluetooth, camera, SD card, USB media player, clipboard,
 * backup, screen capture, crash reports, settings changes, factory reset and NFC state changes.
 * The restriction and NFC policy objects are fetched once from the EnterpriseDeviceManager in the
 * constructor and used by the later calls.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.FeatureFlags;
import com.android.quavarel.util.Logger2;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Each FeatureFlags method forwards to exactly one RestrictionPolicy or NfcPolicy call and is
 * named after it: setAllowBluetooth, for example, calls allowBluetooth and isWifiEnabled reads
 * isWiFiEnabled.
 */
public class RestrictionController implements FeatureFlags
{
    private RestrictionPolicy restrictionPolicy;
    /**
     * Package-private, unlike restrictionPolicy, so other code in this package can reach the NFC
     * policy directly.
     */
    NfcPolicy nfcPolicy;
    ContainerConfigurationPolicy containerPolicy;
    SettingsManager settingsManager;

    /**
     * Package-private; KnoxPolicyManager builds the instance with its own device manager.
     */
    RestrictionController(EnterpriseDeviceManager edm)
    {
        restrictionPolicy =  edm.getRestrictionPolicy();
        nfcPolicy = edm.getNfcPolicy();
    }

    @Override
    public boolean setAllowCellularData(boolean shouldAllow)
    {
        return restrictionPolicy.setCellularData(shouldAllow);
    }

    @Override
    public boolean setAllowGoogleCrashReport(boolean shouldAllow)
    {
        return restrictionPolicy.allowGoogleCrashReport(shouldAllow);
    }

    @Override
    public boolean setAllowScreenCapture(boolean allow)
    {
        return restrictionPolicy.setScreenCapture(allow);
    }

    /**
     * showMsg is passed through to the policy. The other reads in this class that take such a flag
     * always pass false.
     */
    @Override
    public boolean isSettingsChangesAllowed(boolean showMsg)
    {
        return restrictionPolicy.isSettingsChangesAllowed(showMsg);
    }

    @Override
    public boolean setAllowClipboard(boolean state)
    {
        return restrictionPolicy.setClipboardEnabled(state);
    }

    @Override
    public boolean isCellularDataAllowed()
    {
        return restrictionPolicy.isCellularDataAllowed();
    }

    @Override
    public boolean setAllowUsbMediaPlayer(boolean state)
    {
        return restrictionPolicy.setUsbMediaPlayerAvailability(state);
    }

    @Override
    public boolean isClipboardAllowed()
    {
        return restrictionPolicy.isClipboardAllowed(false);
    }

    @Override
    public boolean isWifiTetheringEnabled()
    {
        return restrictionPolicy.isWifiTetheringEnabled();
    }

    @Override
    public boolean isNfcStateChangeAllowed()
    {
        return nfcPolicy.isNFCStateChangeAllowed();
    }

    @Override
    public boolean setAllowBluetooth(boolean shouldAllow)
    {
        // The log line only reports whether restrictionPolicy is null; the call below goes ahead
        // either way.
        Logger2.error("Samsung RestrictionsManager", "mRestrictionPolicy is null?" + (restrictionPolicy == null));
        return restrictionPolicy.allowBluetooth(shouldAllow);
    }

    @Override
    public boolean isSdCardEnabled()
    {
        return restrictionPolicy.isSdCardEnabled();
    }

    /**
     * Allows or disallows Wi-Fi. Any exception is printed and reported as false.
     */
    @Override
    public boolean setAllowWifi(boolean allow)
    {
        // This is the only setter in the class that catches exceptions; the others let them reach
        // the caller.
        try
        {
            return restrictionPolicy.allowWiFi(allow);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isWifiEnabled()
    {
        return restrictionPolicy.isWiFiEnabled(false);
    }

    @Override
    public boolean setAllowWifiTethering(boolean state)
    {
        return restrictionPolicy.setWifiTethering(state);
    }

    @Override
    public boolean isGoogleCrashReportAllowed()
    {
        return restrictionPolicy.isGoogleCrashReportAllowed();
    }

    @Override
    public boolean setAllowSdCard(boolean shouldAllow)
    {
        return restrictionPolicy.setSdCardState(shouldAllow);
    }

    @Override
    public boolean setAllowBackup(boolean shouldAllow)
    {
        return restrictionPolicy.setBackup(shouldAllow);
    }

    @Override
    public boolean isFactoryResetAllowed()
    {
        return restrictionPolicy.isFactoryResetAllowed();
    }

    @Override
    public boolean isBluetoothEnabled()
    {
        return restrictionPolicy.isBluetoothEnabled(false);
    }

    @Override
    public boolean setAllowSettingsChanges(boolean shouldAllow)
    {
        return restrictionPolicy.allowSettingsChanges(shouldAllow);
    }

    @Override
    public boolean setAllowNfcStateChange(boolean shouldAllow)
    {
        // Only the two NFC state-change methods use nfcPolicy; every other method goes through
        // restrictionPolicy.
        return nfcPolicy.allowNFCStateChange(shouldAllow);
    }

    @Override
    public boolean isCameraEnabled()
    {
        return restrictionPolicy.isCameraEnabled(false);
    }

    @Override
    public boolean isUsbMediaPlayerAvailable()
    {
        return restrictionPolicy.isUsbMediaPlayerAvailable(false);
    }

    @Override
    public boolean isBackupAllowed()
    {
        return restrictionPolicy.isBackupAllowed(false);
    }

    @Override
    public boolean setAllowCamera(boolean state)
    {
        return restrictionPolicy.setCameraState(state);
    }

    @Override
    public boolean isScreenCaptureEnabled()
    {
        return restrictionPolicy.isScreenCaptureEnabled(false);
    }

    @Override
    public boolean setAllowFactoryReset(boolean state)
    {
        // A true state allows factory reset and false blocks it. The policy call's boolean is
        // returned unchanged.
        return restrictionPolicy.allowFactoryReset(state);
    }
}

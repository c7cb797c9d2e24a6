/*
 * Maps 13 fixed leaf paths to pairs of setter and getter on a restriction controller. ReplaceNode
 * parses the value, calls the matching setter and turns its boolean result into a status, while
 * GetNode calls the matching getter and reports "1" or "0". Paths are compared whole and without
 * regard to case. Add, Delete and Execute always answer 405 and keep no state, so the controller
 * fetched in the constructor is the only thing the methods share.
 */
package com.welrerel.omadm.omatree.nodes.ext.samsung.policy;

import android.content.Context;

import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.RestrictionController;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.omatree.OmaTreeNode;

/*
 * Description;
 *  ./Ext/Samsung/Policy/Restrictions node
 *        |__ AllowBluetooth node
 *        |__ AllowCamera node
 *        |__ AllowClipboard node
 *        |__ AllowCloudBackup node
 *        |__ AllowFactoryReset node
 *        |__ AllowGoogleCrashReport node
 *        |__ AllowNFC node
 *        |__ AllowScreenShot node
 *        |__ AllowSdCard node
 *        |__ AllowSettings node
 *        |__ AllowUsbHostStorage node
 *        |__ AllowWiFi node
 *        |__ AllowWifiTethering node
 */
public class Restrictions extends OmaTreeNode {
    /**
     * Each path is compared in full with equalsIgnoreCase, so
     * "./ext/samsung/policy/restrictions/allowcamera" matches too, but a path with a trailing
     * slash does not.
     */
    private static final String Path_AllowBluetooth = "./Ext/Samsung/Policy/Restrictions/AllowBluetooth";
    private static final String Path_AllowCamera = "./Ext/Samsung/Policy/Restrictions/AllowCamera";
    private static final String Path_AllowClipboard = "./Ext/Samsung/Policy/Restrictions/AllowClipboard";
    private static final String Path_AllowCloudBackup = "./Ext/Samsung/Policy/Restrictions/AllowCloudBackup";
    private static final String Path_AllowFactoryReset = "./Ext/Samsung/Policy/Restrictions/AllowFactoryReset";
    private static final String Path_AllowGoogleCrashReport = "./Ext/Samsung/Policy/Restrictions/AllowGoogleCrashReport";
    private static final String Path_AllowNFC = "./Ext/Samsung/Policy/Restrictions/AllowNFC";
    private static final String Path_AllowScreenShot = "./Ext/Samsung/Policy/Restrictions/AllowScreenShot";
    private static final String Path_AllowSdCard = "./Ext/Samsung/Policy/Restrictions/AllowSdCard";
    private static final String Path_AllowSettings = "./Ext/Samsung/Policy/Restrictions/AllowSettings";
    private static final String Path_AllowUsbHostStorage = "./Ext/Samsung/Policy/Restrictions/AllowUsbHostStorage";
    private static final String Path_AllowWiFi = "./Ext/Samsung/Policy/Restrictions/AllowWiFi";
    private static final String Path_AllowWifiTethering = "./Ext/Samsung/Policy/Restrictions/AllowWifiTethering";

    /**
     * Fetched once in the constructor; the constructor logs whether it came back null.
     */
    private RestrictionController mRestrictionsPolicyManager;

    public Restrictions(Context context, OmaTreeEngine treeEngine) {
        super(context, treeEngine);

        Logger2.log("Samsung Restrictions", "Samsung Restrictions.java will be initialized for Device Owner!", context);

        mRestrictionsPolicyManager = KnoxPolicyManager.getInstance(context).getRestrictionController();

        Logger2.log("Samsung Restrictions", "is it null?" + (mRestrictionsPolicyManager == null), context);
    }

    @Override
    public int AddNode(OmaTreeItem item) {
        return 405;
    }

    @Override
    public void CommitAdd(OmaTreeItem inputItem) {
        return;
    }

    @Override
    public void ClearCache() {
        return;
    }

    @Override
    public int DeleteNode(String LocUri) {
        return 405;
    }

    @Override
    public int ReplaceNode(OmaTreeItem item) {
        Logger2.log("Samsung Restrictions", "replace node", context);
        String locURI = item.LocURI;
        // Only a parsed value of exactly 1 enables, so "0", "2" and "-1" all disable.
        int data = Integer.parseInt(item.Data);

        boolean enabled = data == 1;
        boolean ret = false;

        Logger2.log("Samsung Restrictions", "path is: " + locURI, context);
        try {
            if (this.Path_AllowBluetooth.equalsIgnoreCase(locURI)) {
                Logger2.log("Samsung Restrictions", "mRestrictionsPolicyManager is null?" + (mRestrictionsPolicyManager == null), context);
                ret = mRestrictionsPolicyManager.setAllowBluetooth(enabled);
            } else if (this.Path_AllowCamera.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowCamera(enabled);
            } else if (this.Path_AllowScreenShot.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowScreenCapture(enabled);
            } else if (this.Path_AllowWiFi.equalsIgnoreCase(locURI)) {
                // Disabling always calls the setter. Enabling skips the setter when Wi-Fi is
                // already on and counts that as success, so data 1 with Wi-Fi on answers 200
                // without a controller call.
                if (!enabled) {
                    ret = mRestrictionsPolicyManager.setAllowWifi(enabled);
                } else if (mRestrictionsPolicyManager.isWifiEnabled()) {
                    ret = true;
                } else {
                    ret = mRestrictionsPolicyManager.setAllowWifi(enabled);
                }
            } else if (this.Path_AllowCloudBackup.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowBackup(enabled);
            } else if (this.Path_AllowSdCard.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowSdCard(enabled);
            } else if (this.Path_AllowUsbHostStorage.equalsIgnoreCase(locURI)) {
                // The UsbHostStorage leaf is driven through the USB media player setting, and
                // GetNode reads it from the same source.
                ret = mRestrictionsPolicyManager.setAllowUsbMediaPlayer(enabled);
            } else if (this.Path_AllowWifiTethering.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowWifiTethering(enabled);
            } else if (this.Path_AllowClipboard.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowClipboard(enabled);
            } else if (this.Path_AllowFactoryReset.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowFactoryReset(enabled);
            } else if (this.Path_AllowGoogleCrashReport.equalsIgnoreCase(locURI)) {
                // When the enterprise SDK version string is "ENTERPRISE_SDK_VERSION_2" or starts
                // with "ENTERPRISE_SDK_VERSION_2_", the setter is not called and ret stays false,
                // which gives 401.
                if (KnoxPolicyManager.getInstance(context).getEnterpriseSdkVersion().startsWith("ENTERPRISE_SDK_VERSION_2_") || KnoxPolicyManager.getInstance(context).getEnterpriseSdkVersion().equals("ENTERPRISE_SDK_VERSION_2")) {
                    ret = false;
                } else {
                    ret = mRestrictionsPolicyManager.setAllowGoogleCrashReport(enabled);
                }
            } else if (this.Path_AllowNFC.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowNfcStateChange(enabled);
            } else if (this.Path_AllowSettings.equalsIgnoreCase(locURI)) {
                ret = mRestrictionsPolicyManager.setAllowSettingsChanges(enabled);
            } else return 405;
        } catch (Exception e) {
            Logger2.log("SamsungRestriction", "Exception Message: " + e.getMessage(), context);
            Logger2.log("SamsungRestriction", "Exception Cause: " + e.getCause(), context);
            return 404;
        }
        Logger2.log("SamsungRestriction", "Replace complete", context);
        // The setter's boolean result maps to 200 for true and 401 for false.
        return ret ? 200 : 401;
    }

    @Override
    public int ExecuteNode(String nodePath) {
        return 405;
    }

    @Override
    public OmaTreeItem GetNode(String locUri) {
        //  ret 1 (if enabled)
        //  ret 0 (if disabled)

        boolean ret = false;

        if (this.Path_AllowBluetooth.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isBluetoothEnabled();
        } else if (this.Path_AllowCamera.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isCameraEnabled();
        } else if (this.Path_AllowScreenShot.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isScreenCaptureEnabled();
        } else if (this.Path_AllowWiFi.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isWifiEnabled();
        } else if (this.Path_AllowCloudBackup.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isBackupAllowed();
        } else if (this.Path_AllowSdCard.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isSdCardEnabled();
        } else if (this.Path_AllowUsbHostStorage.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isUsbMediaPlayerAvailable();
        } else if (this.Path_AllowWifiTethering.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isWifiTetheringEnabled();
        } else if (this.Path_AllowClipboard.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isClipboardAllowed();
        } else if (this.Path_AllowFactoryReset.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isFactoryResetAllowed();
        } else if (this.Path_AllowGoogleCrashReport.equalsIgnoreCase(locUri)) {
            // The same version check as in ReplaceNode makes this leaf read as 0 on those SDK
            // versions, without calling the getter.
            if (KnoxPolicyManager.getInstance(context).getEnterpriseSdkVersion().startsWith("ENTERPRISE_SDK_VERSION_2_") || KnoxPolicyManager.getInstance(context).getEnterpriseSdkVersion().equals("ENTERPRISE_SDK_VERSION_2")) {
                ret = false;
            } else {
                ret = mRestrictionsPolicyManager.isGoogleCrashReportAllowed();
            }
        } else if (this.Path_AllowNFC.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isNfcStateChangeAllowed();
        } else if (this.Path_AllowSettings.equalsIgnoreCase(locUri)) {
            ret = mRestrictionsPolicyManager.isSettingsChangesAllowed(false);
        } else return null;

        // The boolean is reported as the text "1" or "0", with format "node".
        return new OmaTreeItem(locUri, "node", null, "" + (ret ? 1 : 0));
    }
}

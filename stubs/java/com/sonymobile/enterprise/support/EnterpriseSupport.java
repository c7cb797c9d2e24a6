/*
 * Stand-in for Sony's enterprise API (com.sonymobile.enterprise), which only Sony devices carry
 * and no registry serves: its feature check. On a device of another maker the API is not there:
 * its entry points (this check, new Configuration, new DevicePolicies) throw NoClassDefFoundError,
 * as touching a class that the device lacks does. A Sony device carrying it supports every feature.
 */
package com.sonymobile.enterprise.support;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public class EnterpriseSupport {

    public enum Feature {
        ADD_EAS_ACCOUNT, ADD_REMOVE_EMAIL_ACCOUNT, ADD_REMOVE_VPN_CONFIGURATION, BLUETOOTH_PERMISSIONS,
        CONTROL_APN, DISABLE_APPLICATION, DISABLE_BROWSER, DISABLE_DATA_ROAMING, DISABLE_NFC,
        DISABLE_NON_MARKET_APPS, DISABLE_POP_IMAP_EMAIL, DISABLE_ROAMING_AUTO_SYNC, DISABLE_SCREENSHOT,
        DISABLE_SETTINGS, DISABLE_TETHERING, DISABLE_USB_MASS_STORAGE, DISABLE_WIFI,
        INSTALL_UNINSTALL_APPLICATION, MOUNTING_EXTERNAL_STORAGE, PACKET_FILTER
    }

    /** Throws where the device's maker is not Sony. */
    public static void checkPresent() {
        if (!Build.MANUFACTURER.toLowerCase(Locale.US).contains("sony"))
            throw new NoClassDefFoundError("com/sonymobile/enterprise is not on this " + Build.MANUFACTURER + " device");
    }

    public static boolean isFeatureSupported(Context context, Feature feature) {
        checkPresent();
        return feature != null;
    }
}

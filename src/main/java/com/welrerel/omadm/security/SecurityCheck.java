/*
 * Keeps a process-wide singleton that records, once, which package variant is running and whether
 * the vendor enterprise SDK is built in and supported by the OS. From these it derives whether the
 * app is compatible with the device. getInstance builds the singleton on first use from the
 * context it receives, and later calls return the same values whatever context is passed.
 * getActivationType is separate and static; it re-reads activation and provisioning state on every
 * call.
 */
package com.welrerel.omadm.security;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.R;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

public class SecurityCheck {
    private final static String TAG = SecurityCheck.class.getSimpleName();
    /**
     * Set by the first getInstance call and kept for the life of the process.
     */
    private static SecurityCheck securityCheck;
    private boolean isCompatible;
    private boolean isSamsungApp;
    private boolean isWelrerelApp;
    private boolean isSamsungImplemented;
    private boolean isSamsungSupported;
    private boolean isElmSupported;
    private boolean hasSamsungSdkVer;

    private SecurityCheck() {
        isCompatible = true;
        isSamsungApp = false;
        isWelrerelApp = false;

        isSamsungImplemented = false;
        isSamsungSupported = false;
        isElmSupported = false;
        hasSamsungSdkVer = false;
    }

    private SecurityCheck(Context context) {
        Logger2.trace("LicenseRica", "security check constructor", context);
        Resources resources = context.getResources();
        // When this resource is false the app is treated as compatible on every device.
        boolean doCompatibilityCheck = resources.getBoolean(R.bool.compatibility_check);

        isCompatible = true;
        isSamsungApp = false;
        isWelrerelApp = false;

        isSamsungImplemented = BaseEnterpriseInfo.isImplementedInBinary(context);
        isSamsungSupported = BaseEnterpriseInfo.isSupportedByOS(context);

        isSamsungApp = context.getPackageName().equals(resources.getString(R.string.samsung_package_name));
        isWelrerelApp = context.getPackageName().equals(resources.getString(R.string.welrerel_package_name));


        // The SDK version and ELM flags are read only when the OS supports the SDK; otherwise both
        // keep their false defaults.
        if(isSamsungSupported) {
            Logger2.trace("LicenseRica", "getting samsung data from base enterpriseinfo", context);
            BaseEnterpriseInfo se = BaseEnterpriseInfo.getInstance(context);

            hasSamsungSdkVer = !se.getVersion().equals("");
            isElmSupported = se.isElmSupported();
        }

        // Returning early here also skips the debug lines at the end of the constructor.
        if(!doCompatibilityCheck) {
            isCompatible = true;
            return;
        } else {
            // Welrerel package: incompatible only with Samsung support below API 17
            // (JELLY_BEAN_MR1).
            if (isWelrerelApp) {
                if (isSamsungImplemented && isSamsungSupported) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        isCompatible = false;
                    } else {
                        isCompatible = true;
                    }
                } else {
                    isCompatible = true;
                }
            } else if (isSamsungApp) {
                if (isSamsungImplemented && !isSamsungSupported) {
                    isCompatible = false;
                } else if (isSamsungImplemented && isSamsungSupported && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    isCompatible = false;
                } else {
                    isCompatible = true;
                }
            }
        }

        Logger2.debug(TAG, "Samsung supported: " + isSamsungSupported, context);
        Logger2.debug(TAG, "Has Samsung Sdk Version: " + hasSamsungSdkVer, context);
        Logger2.debug(TAG, "ELM Supported: " + isElmSupported, context);
        Logger2.debug(TAG, "Android Sdk Version: " + android.os.Build.VERSION.SDK_INT, context);

    }

    /**
     * Returns the cached instance; the context matters only on the call that creates it.
     */
    public static SecurityCheck getInstance(Context context) {
        Logger2.trace("LicenseRica", "getting securityCheck instance", context);
        if(securityCheck == null) {
            Logger2.trace("LicenseRica", "making new one and it will be the instance", context);
            securityCheck = new SecurityCheck(context);
        }

        Logger2.trace("LicenseRica", "already had one.", context);
        return securityCheck;
    }


    /**
     * Returns null while the app is not activated, and PolicyManager compares against that result.
     * Device owner is tested before profile owner, so an app that is device owner reports
     * DEVICE_OWNER.
     */
    public static ActivationType getActivationType(Context context) {
        ActivationPreferences prefs = new ActivationPreferences(context);
        if(prefs.getAppActivationStatus()) {
            if(ProvisioningStateUtil.isDPCDeviceOwner(context)) {
                return ActivationType.DEVICE_OWNER;
            } else if(ProvisioningStateUtil.isProfileOwner(context)) {
                return ActivationType.WORK_PROFILE;
            } else {
                return ActivationType.STANDARD;
            }
        }
        return null;
    }

    public boolean hasSamsungSdkVer() {
        return hasSamsungSdkVer;
    }

    public boolean isAppCompatible() {
        return isCompatible;
    }

    public boolean isElmSupported() {
        return isElmSupported;
    }

    public boolean isSamsungApp() {
        return isSamsungApp;
    }

    public boolean isSamsungSupported() {
        return isSamsungSupported;
    }


    public enum ActivationType {
        STANDARD,
        DEVICE_OWNER,
        WORK_PROFILE
    }
}

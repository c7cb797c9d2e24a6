/*
 * Two static helpers that start license activation, one through the legacy
 * EnterpriseLicenseManager and one through KnoxEnterpriseLicenseManager. Neither returns a result.
 * Exceptions are logged with their message and cause, so the caller is never told of a failure.
 * Any outcome has to come later, for example from a status broadcast of the kind
 * SamsungLicenseReceiver handles.
 */
package com.welrerel.mdm;

import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

public class SamsungLicenseUtils {

        public static void ActivateBackwardsCompatibleLicense(Context context, String license) {

                Logger2.log("LicenseRica", "Activate Backwards Compatible License", context);
                EnterpriseLicenseManager elmMgr = EnterpriseLicenseManager.getInstance(context);

                // Catches every exception, so a bad key or a missing service shows up only in the
                // log.
                try {
                        elmMgr.activateLicense(license);
                } catch (Exception e) {
                        Logger2.log("LicenseRica", "Exception e: " + e.getMessage() + " because: " + e.getCause(), context);
                }

        }

        public static void ActivateLicense(Context context, String license) {
                Logger2.log("LicenseRica", "Activate License", context);
                KnoxEnterpriseLicenseManager kelmMgr = KnoxEnterpriseLicenseManager.getInstance(context);
                try {
                        // Same pattern on the newer manager; a failure is logged and then dropped.
                        kelmMgr.activateLicense(license);
                } catch (Exception e) {
                        Logger2.log("LicenseRica", "Exception e: " + e.getMessage() + " because: " + e.getCause(), context);
                }
        }
}

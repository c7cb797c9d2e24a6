/*
 * Stand-in for the Knox licence manager, which checks a licence key against Samsung's licence
 * server. That server can't be had, so this stand-in always refuses: activateLicense broadcasts
 * KNOX_LICENSE_STATUS with error code 101 for a missing key and 201 (invalid licence) for any other.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class KnoxEnterpriseLicenseManager {
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        EnterpriseDeviceManager.checkPresent();
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        int errorCode = licenseKey == null || licenseKey.isEmpty() ? 101 : 201;
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .setPackage(context.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", errorCode));
    }
}

/*
 * Stand-in for the legacy Knox licence manager (ELM), which checks a licence key against Samsung's
 * licence server. That server can't be had, so this stand-in always refuses: activateLicense
 * broadcasts LICENSE_STATUS "fail" with error code 101 for a missing key and 201 (invalid licence)
 * for any other.
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        EnterpriseDeviceManager.checkPresent();
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        int errorCode = licenseKey == null || licenseKey.isEmpty() ? 101 : 201;
        context.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .setPackage(context.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", errorCode));
    }
}

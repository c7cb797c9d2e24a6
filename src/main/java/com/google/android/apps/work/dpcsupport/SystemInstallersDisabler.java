package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * Hides the system app stores other than the Play Store, so that apps come to the managed
 * device or profile through managed Play only. Needs a device or profile owner.
 */
class SystemInstallersDisabler {

    private final Context context;
    private final ComponentName adminComponent;

    SystemInstallersDisabler(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * A store is any system app that opens a market: link; the packages listed are kept.
     */
    void disable(List<String> exemptPackages) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(storeIntent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            if ("com.android.vending".equals(packageName) || exemptPackages.contains(packageName)
                    || (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            Log.i("dpcsupport", "Hiding system installer " + packageName);
            devicePolicyManager.setApplicationHidden(adminComponent, packageName, true);
        }
    }
}

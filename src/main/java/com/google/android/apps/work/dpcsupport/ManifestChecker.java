package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Checks what the app's manifest declares: the permissions the library needs, and its services.
 */
class ManifestChecker {

    private final Context context;

    ManifestChecker(Context context, ComponentName adminComponent, DeviceOwnerChecker deviceOwnerChecker) {
        this.context = context;
    }

    /**
     * True when the manifest requests every one of the given permissions; each missing one is
     * logged.
     */
    boolean hasRequiredPermissions(String[] permissions) {
        PackageInfo info = getPackageInfo(PackageManager.GET_PERMISSIONS);
        List<String> requested = info == null || info.requestedPermissions == null
                ? Collections.<String>emptyList() : Arrays.asList(info.requestedPermissions);
        boolean hasAll = true;
        for (String permission : permissions) {
            if (!requested.contains(permission)) {
                Log.e("dpcsupport", "Missing permission in manifest: " + permission);
                hasAll = false;
            }
        }
        return hasAll;
    }

    /**
     * True when the manifest declares a service of that class name.
     */
    boolean hasService(String className) {
        PackageInfo info = getPackageInfo(PackageManager.GET_SERVICES);
        if (info != null && info.services != null) {
            for (ServiceInfo service : info.services) {
                if (className.equals(service.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private PackageInfo getPackageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Own package not found.", e);
            return null;
        }
    }
}

// Stand-in for the Orange Trust Badge library: builds the trust elements from the permissions
// the app asks for, with their grant state.
package com.orange.essentials.otb.e;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.orange.essentials.otb.f.b_2;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    // The runtime (dangerous) permissions: what the user grants.
    public static List<b_2> j(Context context) {
        return elements(context, true);
    }

    // The install-time permissions: what the app uses without asking.
    public static List<b_2> f(Context context) {
        return elements(context, false);
    }

    private static List<b_2> elements(Context context, boolean dangerous) {
        List<b_2> list = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : info.requestedPermissions == null ? new String[0] : info.requestedPermissions) {
                boolean isDangerous;
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                    isDangerous = (permissionInfo.getProtection() & PermissionInfo.PROTECTION_DANGEROUS) != 0;
                } catch (PackageManager.NameNotFoundException e) {
                    isDangerous = false;
                }
                if (isDangerous == dangerous) {
                    boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                    list.add(new b_2(permission, granted ? com.orange.essentials.otb.f.c.e_2.GRANTED : com.orange.essentials.otb.f.c.e_2.NOT_GRANTED));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        return list;
    }
}

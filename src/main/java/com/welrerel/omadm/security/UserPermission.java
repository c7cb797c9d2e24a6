/*
 * Checks and requests Android runtime permissions for an activity. The permissions are grouped in
 * the mandatory_permissions, mandatory_permissions_inact and optional_permissions arrays, and a
 * request code selects the group. getStatus folds a group into GRANTED, DENIED or BLOCKED, and
 * requestPermissions asks only for those not yet held; results reach the activity's
 * onRequestPermissionsResult under the same code. Static helpers list every missing permission and
 * test a user-only list, and further methods request single special permissions or the
 * battery-optimization exemption. Below API 23, getStatus reports GRANTED, getDisabledPermissions
 * returns an empty list and requestPermissions does nothing.
 */
package com.welrerel.omadm.security;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;

import java.util.ArrayList;
import java.util.List;

public class UserPermission {
    private final static String TAG = UserPermission.class.getSimpleName();
    /**
     * Results of getStatus. BLOCKED outranks DENIED because getStatus returns it at the first
     * missing permission that would show no rationale.
     */
    public static final int GRANTED = 0;
    public static final int DENIED = -1;
    public static final int BLOCKED = -2;
    /**
     * Request codes. getPermissions maps 0, 1 and 3 to resource arrays, and any other code,
     * including RQ_WHITELISTING, RQ_EXTERNAL_STORAGE and RQ_OPTIONAL_BACKGROUND_LOCATION, to an
     * empty group.
     */
    public static final int RQ_MANDATORY_PREACT = 0;
    public static final int RQ_OPTIONAL_POSTACT = 1;
    public static final int RQ_WHITELISTING = 2;
    public static final int RQ_MANDATORY_INACT = 3;
    public static final int RQ_EXTERNAL_STORAGE = 4;
    public static final int RQ_OPTIONAL_BACKGROUND_LOCATION = 5;
    private String[] mandatoryPermsPreAct;
    private String[] optionalPermsPostAct;
    private String[] mandatoryPermsInAct;
    private Activity context;

    /**
     * Runtime permissions start at API 23 (M), the first level above LOLLIPOP_MR1.
     */
    public static boolean usesRuntimePermissions(){
        return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Collects every permission from the three arrays that is not currently granted, in array
     * order; a permission listed in two arrays appears twice. Background location is skipped below
     * API 29, where the permission does not exist.
     */
    public static List<String> getDisabledPermissions(Context context) {
        List<String> permissions = new ArrayList<>();

        if(!usesRuntimePermissions()) {
            return permissions;
        }

        String[] mandatoryPermsPreAct = context.getResources().getStringArray(R.array.mandatory_permissions);
        String[] mandatoryPermsInAct = context.getResources().getStringArray(R.array.mandatory_permissions_inact);
        String[] optionalPermsPostAct = context.getResources().getStringArray(R.array.optional_permissions);

        for(String perm : mandatoryPermsPreAct) {
            int permCheck = ContextCompat.checkSelfPermission(context, perm);

            if(permCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(perm);
            }
        }

        for(String perm : mandatoryPermsInAct) {
            int permCheck = ContextCompat.checkSelfPermission(context, perm);

            if(permCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(perm);
            }
        }

        for(String perm : optionalPermsPostAct) {
            int permCheck = ContextCompat.checkSelfPermission(context, perm);

            if(perm.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                continue;
            }

            if(permCheck != PackageManager.PERMISSION_GRANTED) {
                permissions.add(perm);
            }
        }

        return permissions;
    }

    /**
     * True only when isManagedByTestDPC holds and the permission string exactly matches an entry
     * in user_only_permissions; an empty array gives false.
     */
    public static boolean isUserOnlyPermission(Context context, String permission) {
        if(!ProvisioningStateUtil.isManagedByTestDPC(context)) {
            return false;
        }

        String[] userOnlyPermission = context.getResources().getStringArray(R.array.user_only_permissions);

        if(userOnlyPermission == null || userOnlyPermission.length == 0) {
            return false;
        }

        for(String perm : userOnlyPermission) {
            if(perm.equals(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads the three arrays once; getStatus and requestPermissions read these fields rather than
     * the resources.
     */
    public UserPermission(Activity context) {
        this.context = context;
        this.mandatoryPermsPreAct = this.context.getResources().getStringArray(R.array.mandatory_permissions);
        this.optionalPermsPostAct = this.context.getResources().getStringArray(R.array.optional_permissions);
        this.mandatoryPermsInAct = this.context.getResources().getStringArray(R.array.mandatory_permissions_inact);
    }

    private String[] getPermissions(int rqCode) {
        if(rqCode == UserPermission.RQ_MANDATORY_PREACT) {
            return this.mandatoryPermsPreAct;
        } else if(rqCode == UserPermission.RQ_OPTIONAL_POSTACT){
            return this.optionalPermsPostAct;
        } else if(rqCode == UserPermission.RQ_MANDATORY_INACT) {
            return this.mandatoryPermsInAct;
        }

        return new String[] {};
    }

    /**
     * Walks the group in order. A missing permission with no rationale to show returns BLOCKED at
     * once, while any other missing one sets DENIED and the loop continues. Example: for [A, B]
     * with B granted and A denied with a rationale, the result is DENIED; if A shows no rationale,
     * it is BLOCKED. shouldShowRequestPermissionRationale is also false for a permission never
     * requested, so that case reports BLOCKED as well.
     */
    public int getStatus(int rqCode) {
        if(!UserPermission.usesRuntimePermissions()){
            return UserPermission.GRANTED;
        }

        int status = UserPermission.GRANTED;

        String[] permsToCheck = this.getPermissions(rqCode);
        if(permsToCheck != null) {
            for (String permission : permsToCheck) {
                Logger2.trace(TAG, "Permission check post act: "+permission, context);

                // Background location is checked only on exactly API 29. Below that level it does
                // not exist, and above it is skipped here; requestBackgroundLocationPermission
                // asks for it on its own.
                if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    continue;
                } else if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    continue;
                }

                int status_int = ContextCompat.checkSelfPermission(this.context, permission);
                if (status_int != PackageManager.PERMISSION_GRANTED) {
                    boolean blocked = false;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        blocked = !this.context.shouldShowRequestPermissionRationale(permission);
                    }

                    if (blocked) {
                        return UserPermission.BLOCKED;
                    }

                    status = UserPermission.DENIED;
                }
            }
        }
        return status;
    }

    /**
     * Requests background location alone, and only if not granted, with request code 99, which
     * matches none of the RQ_ constants; the activity's result callback sees 99.
     */
    public void requestBackgroundLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        if(ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this.context, perms, 99);
        }
    }

    /**
     * On API 23+, and only when the package is not already exempt, opens the system screen asking
     * to exempt this package from battery optimization. If no activity handles that screen, the
     * ActivityNotFoundException is caught and its message passed to Logger2.trace.
     */
    public void requestIgnoreBatteryOptimization() {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Logger2.trace(TAG, ex.getMessage(), context);
                }
            }
        }
    }

    /**
     * Requests MANAGE_EXTERNAL_STORAGE alone with request code 100 when checkSelfPermission
     * reports it missing.
     */
    public void requestManageExternalStoragePermission() {
        String[] perms = {Manifest.permission.MANAGE_EXTERNAL_STORAGE};
        if(ContextCompat.checkSelfPermission(this.context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this.context, perms, 100);
        }
    }

    /**
     * Sends one system request holding only the group's ungranted permissions, with rqCode as the
     * request code; if all are granted, no request is made. Background location passes the same
     * API-29-only filter as getStatus.
     */
    public void requestPermissions(int rqCode) {
        if(!UserPermission.usesRuntimePermissions()){
            return;
        }

        String[] permsToCheck = this.getPermissions(rqCode);

        ArrayList<String> filteredPerms = new ArrayList<>();

        for(String perm: permsToCheck) {
            if(perm.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                continue;
            } else if(perm.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                continue;
            }

            int status = ContextCompat.checkSelfPermission(this.context, perm);
            if(status != PackageManager.PERMISSION_GRANTED) {
                filteredPerms.add(perm);
            } else {
                Logger2.debug(TAG, perm+" is already granted!", context);
            }
        }

        if(filteredPerms.size() > 0) {
            ActivityCompat.requestPermissions(this.context, filteredPerms.toArray(new String[0]), rqCode);
        }
    }


}

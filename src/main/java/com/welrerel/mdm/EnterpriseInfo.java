/*
 * Carries out the base class's device-management operations through the Knox policy wrappers. The
 * constructor gets the KnoxPolicyManager singleton and from it an application policy and a
 * password controller. Each override then forwards to one of these three objects. The permission
 * methods build lists of Android permission names and pass each list to applyRuntimePermissions
 * along with an integer state of 0, 1 or 2. Only grantRuntimePermissions turns that call's result
 * into its return value.
 */
package com.welrerel.mdm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.quavarel.device.functions.ApplicationPolicyWrapper;
import com.android.quavarel.device.functions.KnoxPolicyManager;
import com.android.quavarel.device.functions.PasswordController;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;

/**
 * Class for Samsung API Implementation
 */

public class EnterpriseInfo extends BaseEnterpriseInfo {


    /**
     * Set once in the constructor and used by every override; app and pass both come from this
     * manager.
     */
    private KnoxPolicyManager samsungPolicyManager;
    private ApplicationPolicyWrapper app;
    private PasswordController pass;

    /**
     * The base class receives the platform name "samsung", the SDK version name, and the
     * isElmSupported verdict for that version.
     */
    protected EnterpriseInfo(Context context){
        // super() must be the first statement, so the policy manager cannot be stored first. The
        // Knox SDK version name is therefore fetched twice: once for the base and once for the ELM
        // support check.
        super(context, "samsung",KnoxPolicyManager.getInstance(context).getEnterpriseSdkVersion(), LicenseControl.isElmSupported(KnoxPolicyManager.getInstance(context).getEnterpriseSdkVersion()));
        Logger2.log("LicenseRica","Gotten through reflection", context);
        samsungPolicyManager = KnoxPolicyManager.getInstance(context);
        // app and pass must be read after samsungPolicyManager is assigned, because both are taken
        // from it.
        app = samsungPolicyManager.getApplicationPolicy();
        pass = samsungPolicyManager.getPasswordController();
    }

    @Override
    public void defaultLocationPermissionSamsung(String packageName) {
        Logger2.log("Location","Defaulting using samsung now", context);

        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so older devices get fine
        // location alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // Sets state 0 on the location permissions of packageName; the result is only logged, not
        // returned.
        int result = app.applyRuntimePermissions(new AppIdentity(packageName,null),permissions , 0);

        Logger2.log("Location","Result: "+ result, context);

    }

    @Override
    public boolean enforcePasswordChange(){
        return pass.enforcePasswordChange();
    }

    @Override
    public boolean grantRuntimePermissionStandard(String packageName) {
        ArrayList<String> permissions = new ArrayList<>();
        //Location
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Unlike defaultLocationPermissionSamsung, background location is added here with no API
        // level check.
        permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // The same location list goes through two calls, first with state 2 and then with state 0,
        // in that order; neither result is checked.
        app.applyRuntimePermissions(new AppIdentity(packageName,null),permissions, 2);
        app.applyRuntimePermissions(new AppIdentity(packageName,null),permissions , 0);

        //Calendar and contacts
        ArrayList<String> runtimePerms = new ArrayList<String>();
        runtimePerms.add(Manifest.permission.READ_CALENDAR);
        runtimePerms.add(Manifest.permission.WRITE_CALENDAR);

        runtimePerms.add(Manifest.permission.READ_CONTACTS);
        runtimePerms.add(Manifest.permission.WRITE_CONTACTS);

        runtimePerms.add(Manifest.permission.GET_ACCOUNTS);

        // Calendar, contacts and accounts are applied with state 1. The method returns true
        // whatever the three calls report.
        app.applyRuntimePermissions(new AppIdentity(packageName,null),runtimePerms , 1);
        return true;
    }

    /**
     * The list is built from the permissions requested by this app's own manifest, not by
     * packageName, and is then applied to packageName with state 1. For example, requested
     * [CAMERA, ACCESS_FINE_LOCATION] gives [CAMERA]. Returns true only when the call returns 0.
     */
    @Override
    public boolean grantRuntimePermissions(String packageName) {
        ArrayList<String> permissions = new ArrayList<>();
        boolean success = false;

        try{
            // Uses context.getPackageName(), so the manifest read is this app's own. If the lookup
            // throws, the list stays empty and the call below still runs.
            PackageInfo pInfo =context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] raw_permissions =pInfo.requestedPermissions;
            // requestedPermissions is null when the manifest declares no permissions.
            if(raw_permissions != null ){
                for(String curPermission: raw_permissions){
                    if(!(curPermission.equals(Manifest.permission.ACCESS_FINE_LOCATION) || curPermission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))){
                        Logger2.log("Rica",curPermission, context);
                        permissions.add(curPermission);
                    }else{
                        // Location permissions are left out of the automatic grant
                        Logger2.log("Rica",curPermission + "Not auto granting this permission: " + curPermission, context);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        int result = app.applyRuntimePermissions(new AppIdentity(packageName,null),permissions , 1);
        success = result == 0;
        return success;
    }

    @Override
    public void grantSamsungPermission(String packageName,String permission) {
        Logger2.log("Location","Granting specific permission: " + permission, context);

        ArrayList<String> permissions = new ArrayList<String>();

        if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            }
        }

        permissions.add(permission);

        // Applies state 1 to just the one permission; the result is logged, not returned.
        int result = app.applyRuntimePermissions(new AppIdentity(packageName,null),permissions , 1);
        Logger2.log("Location","Result: "+ result, context);
    }


    /**
     * The app lifecycle overrides below each pass the wrapper's boolean back unchanged.
     */
    @Override
    protected boolean installApplication(String packageName) {
        return app.installApplication(packageName, false);
    }

    @Override
    protected boolean isApplicationEnabled(String packageName) {
        return app.getApplicationStateEnabled(packageName);
    }

    @Override
    protected boolean isApplicationInstalled(String packageName) {
        return app.isApplicationInstalled(packageName);
    }

    @Override
    public boolean setAdminRemovable(boolean isRemovable) {
        // Goes to the policy manager itself, not to the application policy.
        return samsungPolicyManager.setAdminRemovable(isRemovable);
    }

    @Override
    protected boolean setApplicationDisabled(String packageName) {
        return app.setDisableApplication(packageName);
    }

    @Override
    protected boolean setApplicationEnabled(String packageName) {
        return app.setEnableApplication(packageName);
    }

    @Override
    protected boolean uninstallApplication(String packageName) {
        return app.uninstallApplication(packageName,false);
    }

    @Override
    protected boolean updateApplication(String packageName) {
        return app.updateApplication(packageName);
    }


}

/*
 * Runs the permission prompts shown before activation. onResume opens the code 0 message screen
 * until its status is 0, then the code 1 screen unless a boolean resource turns that off. Each
 * screen returns through onActivityResult, which requests the permissions or shows the
 * blocked-permissions dialog, and the system's answer reaches onRequestPermissionsResult, which
 * repeats the mandatory prompt or moves on to the optional one. permissionsHandled is cleared in
 * onPause and set by callbacks that run before the next onResume, so a resume prompts only when no
 * result came back in between.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.security.PermController;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PermissionPreferences;

/***
 * Manages the permission requests of an activity before activation.
 * It retains the permissionsHandled state for its activity and hooks into the
 * activity's lifecycle events, keeping a reference to the activity.
 */
public class PreActPermController implements PermController {

    private static final String TAG = PreActPermController.class.getSimpleName();

    private final int requestCode = 0;
    private boolean permissionsHandled = false;
    /**
     * Never reset, not even in onStop, so once the optional step is handled the code 1 prompt does
     * not return for this controller.
     */
    private boolean optionalPermissionsHandled = false;
    private Activity activity;
    private UserPermission userPermission;
    private AlertDialog blockedPermissionsDialog;
    private PermissionPreferences permPrefs;

    public PreActPermController(Activity _activity) {
        super();
        activity = _activity;
        userPermission = new UserPermission(_activity);
        permPrefs = new PermissionPreferences(_activity);
    }

    /**
     * A declined code 0 or code 1 screen returns without setting permissionsHandled, which onPause
     * has already cleared. The next onResume therefore reopens the code 0 prompt while its status
     * is not 0, so declining the mandatory prompt brings it back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.error(TAG, "Activity Result, requestcode: " + requestCode + " resultcode: " + resultCode);
        if (requestCode == 0) {
            if (resultCode != Activity.RESULT_OK){ return; }
            int status = userPermission.getStatus(requestCode);
            // Status 0 leaves permissionsHandled false, so the coming onResume moves on to the
            // optional prompt.
            if (status == 0) return;

            permissionsHandled = true;
            // When status is -2 after an earlier recorded request, the blocked-permissions dialog
            // is shown and kept so onPause can dismiss it; otherwise the code falls through to
            // requestPermissions(0).
            if (permPrefs.getRequested(requestCode)&&status == -2) {
                blockedPermissionsDialog = Navigation.getBlockedPermissionsDialog(activity,
                        requestCode);
                blockedPermissionsDialog.show();
                return;
            }
        } else if (requestCode == 1) {

            if (resultCode != Activity.RESULT_OK){ return; }
            int status = userPermission.getStatus(requestCode);
            if (status == 0) return;
            permissionsHandled = true;
            // Setting the optional flag here already stops the code 1 prompt from coming back on
            // later resumes.
            optionalPermissionsHandled = true;

            if (permPrefs.getRequested(requestCode)&&status == -2) {
                blockedPermissionsDialog = Navigation.getBlockedPermissionsDialog(activity,
                        requestCode);
                blockedPermissionsDialog.show();
                return;
            }
        }
        else if (requestCode == 2){
            // Code 2 is only logged, and no permission step follows.
            Logger2.debug(TAG, "Profile Provisioning complete with Result: " + resultCode,
                    activity);
            return;
        }
        else {
            return;
        }
        userPermission.requestPermissions(requestCode);
    }

    @Override
    public void onPause(){
        Logger2.info(TAG, "PreActPermController Paused", activity);
        permissionsHandled = false;
        if(blockedPermissionsDialog != null) blockedPermissionsDialog.dismiss();
    }

    /**
     * For code 0, the first result that is not granted shows the mandatory message again. When all
     * are granted, the optional message follows unless the feature flag turns it off. An empty
     * grantResult, which the platform passes when the request is interrupted, shows the mandatory
     * message again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permessions,
                                                @NonNull int[] grantResult) {
        if (requestCode == 0){
            // Set after the pause caused by the system dialog, so the resume that follows does not
            // prompt on top of this answer.
            permissionsHandled = true;
            permPrefs.setRequested(requestCode, true);
            boolean bool = grantResult.length == 0;

            for (int result : grantResult){
                if (result != PackageManager.PERMISSION_GRANTED) {
                    bool = true;
                    Logger2.info(TAG, "One of more required permissions are rejected", activity);
                    break;
                }
            }

            if(bool){
                Navigation.showMessageActivity(activity, requestCode);
            }
            else{
                if(!activity.getApplicationContext().getResources().getBoolean(R.bool.feature_flag_do_not_show_permissions_optional_pre_activation)) {
                        Navigation.showMessageActivity(activity, 1);
                }
            }
        }
        else if (requestCode == 1) {
            // Nothing is shown after the optional answer: the flag alone keeps onResume from
            // asking again, and the loop only logs the first denial.
            optionalPermissionsHandled = true;
            permPrefs.setRequested(1, true);
            for (int result : grantResult) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Logger2.info(TAG, "One of more required permissions are rejected", activity);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing for a device owner, without UserPermission.usesRuntimePermissions(), or once the
     * mandatory step is handled. Otherwise it shows the mandatory message, or the optional one if
     * the mandatory step is granted.
     */
    @Override
    public void onResume(){
        if (ProvisioningStateUtil.isDPCDeviceOwner(activity)) {
            return;
        }
        Logger2.info(TAG,"preActPermController resume",activity);
        if(!UserPermission.usesRuntimePermissions()){
            Logger2.info(TAG,"OS version too low to request permissions.",activity);
            return;
        }

        if (permissionsHandled) {
            Logger2.info(TAG,"Mandatory permissions handled already.",activity);
            return;
        }
        Logger2.info(TAG,"Permissions not yet handled, and the OS can handle them.",activity);
        if(userPermission.getStatus(0) == 0){

            Logger2.info(TAG,"Mandatory Permissions Granted already",activity);
            if(userPermission.getStatus(1) == 0){
                Logger2.info(TAG, "Optional Permissions Granted already", activity);
            }
            else if(!activity.getApplicationContext().getResources().getBoolean(R.bool.feature_flag_do_not_show_permissions_optional_pre_activation)) {
                    Logger2.info(TAG, "Mandatory Permissions not yet granted", activity);
                    // Reached when the flag resource is false. A handled optional step ends here
                    // even though its status is not 0.
                    if(optionalPermissionsHandled){
                        Logger2.info(TAG,"Optional permissions handled already.",activity);
                        return;
                    }
                    Navigation.showMessageActivity(activity, 1);
            }
        }
        else{
            Logger2.info(TAG,"Mandatory Permissions not yet granted",activity);
            Navigation.showMessageActivity(activity, 0);
        }
    }

    /**
     * Nothing is reset here: permissionsHandled is already cleared in onPause, and
     * optionalPermissionsHandled stays set across stops.
     */
    @Override
    public void onStop(){
        return;
    }
}

/*
 * Drives the permission prompts an activated app shows while its activity is in front.
 * showAuthorizationMessage walks a fixed chain: code 0, then code 1, then background location on
 * API 30 and later, then a manufacturer dialog or the battery-optimization prompt, opening one
 * message screen per step. Each screen returns through onActivityResult, which requests the
 * permissions or opens the matching system page, and onRequestPermissionsResult moves the chain
 * on. The activity must forward its lifecycle callbacks: onResume restarts the chain, while three
 * flags, cleared in onPause and onStop, keep it from restarting after each returning screen.
 */
package com.welrerel.mobileit.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.android.quavarel.device.utils.DeviceChecks;
import com.android.quavarel.util.DensityUtils;
import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.R;
import com.welrerel.omadm.security.PermController;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.sharedprefs.PermissionPreferences;
import com.welrerel.omadm.sharedprefs.UserPreferences;

/***
 * Manages the permission requests of an activity after activation.
 * It retains the permissionsChecked state for its activity and hooks into the
 * activity's lifecycle events, keeping a reference to the activity.
 */
public class PostActPermController implements PermController {
    private static final String TAG = PostActPermController.class.getSimpleName();

    /**
     * Set whenever a step of the chain has run, and onResume starts the chain only while it is
     * false. When a message screen returns, onActivityResult runs before onResume, so setting the
     * flag there stops the chain from restarting over the result.
     */
    public boolean permissionsChecked;
    /**
     * Set when the battery exemption is requested. It blocks onResume until onStop clears it, so
     * coming back from the system exemption dialog does not restart the chain.
     */
    private boolean requestedWhiteListing;
    /**
     * Limits the manufacturer dialog to one attempt per start-to-stop period.
     */
    private boolean huaweiNotified;
    private Activity activity;
    private UserPermission userPermission;
    private PermissionPreferences permPrefs;
    private PowerManager powerManager;
    /**
     * Holds the blocked-permissions dialog last shown, so onPause can dismiss it.
     */
    private AlertDialog dialog;

    public PostActPermController(Activity _activity) {
        super();
        dialog = null;
        requestedWhiteListing = false;
        permissionsChecked = false;
        huaweiNotified = false;
        activity = _activity;
        permPrefs = new PermissionPreferences(_activity);
        userPermission = new UserPermission(_activity);
        powerManager = (PowerManager)_activity.getSystemService(Context.POWER_SERVICE);
        Logger2.info("Rica","Starting perm controller",_activity);
    }

    /**
     * Returns true only when it actually shows the manufacturer dialog, and callers then skip the
     * battery prompt. The first call in a period marks the attempt as made whatever the outcome,
     * so later calls return false at once.
     */
    private boolean ifHuaweiAlert(Context context) {
        if (!this.huaweiNotified) {
            this.huaweiNotified = true;
            // Only devices that pass the manufacturer check in DeviceChecks and run API 21 to 23
            // qualify.
            if (DeviceChecks.isHuawei() && Build.VERSION.SDK_INT >= 21 &&
                    Build.VERSION.SDK_INT < 24) {
                final UserPreferences preferences = new UserPreferences(context);
                // The preference defaults to true, so the dialog keeps appearing until the user
                // ticks the don't-ask box.
                if (preferences.getBoolean(
                        "huawei_protectedapps_notify", true)) {
                    Intent intent = new Intent();
                    intent.setClassName("com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity");
                    // The dialog is shown only if the system-manager component named in the intent
                    // resolves; otherwise the method returns false and the battery prompt goes
                    // ahead.
                    if (Navigation.isCallable(this.activity, intent)) {
                        CheckBox checkBox = new AppCompatCheckBox(this.activity);
                        checkBox.setText(context.getString(R.string.checkbox_dont_ask));
                        // A ticked box stores false (don't ask again); unticking stores true again.
                        checkBox.setOnCheckedChangeListener(
                                (buttonView, isChecked) -> preferences.putBoolean("huawei_protectedapps_notify", !isChecked));
                        checkBox.setTextColor(ContextCompat.getColor(context,
                                R.color.defaultText));
                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.addView(checkBox);
                        linearLayout.setPadding(DensityUtils.dpToPx(context, 16), 0, 0, 0);
                        new AlertDialog.Builder(activity)
                                .setIcon(17301543)
                                .setTitle(this.activity.getString(R.string.alert_huawei_title))
                                .setMessage(String.format(this.activity.getString(R.string.alert_huawei_message), new Object[] { this.activity.getString(R.string.app_name) })).
                                setView(linearLayout).
                                setPositiveButton(this.activity.getString(R.string.alert_huawei_btn),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                                        PostActPermController.this.activity.startActivity(intent);
                                    }
                                }).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
                            // Cancel reaches the battery prompt only on API 23, the one level
                            // inside both the 21 to 23 range above and this check; on 21 and 22
                            // nothing follows.
                            public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()))
                                        Navigation.showMessageActivity(PostActPermController.this.activity, 2);
                                }
                            }
                        }).show();
                        return true;
                    }
                }
                return false;
            }
            Logger2.debug(TAG, "Huawei popup Not supported...", activity);
            return false;
        }
        return false;
    }

    /**
     * A non-OK result marks the chain as run, so the declined screen is not reopened on resume
     * until the next pause clears the mark. An OK result is handled per code below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Logger2.debug(TAG, "Activity requestCode: " + requestCode + ", resultCode: " + resultCode, activity);
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == 0) {
                int status = userPermission.getStatus(0);

                // Status 0 returns before the mark is set, so the coming onResume restarts the
                // chain, which then moves past code 0.
                if (status == 0) return;

                permissionsChecked = true;
                // When status is -2 after an earlier recorded request, the blocked-permissions
                // dialog is shown instead of a new request. Any other status falls through to
                // requestPermissions at the end.
                if (permPrefs.getRequested(requestCode)&& status == -2) {
                    dialog = Navigation.getBlockedPermissionsDialog(activity, requestCode);
                    dialog.show();
                    return;
                }
            } else if (requestCode == 1) {
                int status = userPermission.getStatus(requestCode);
                // Unlike code 0, the mark is set before the status test, so status 0 here ends the
                // chain until the next pause.
                permissionsChecked = true;
                if (status == 0) return;
                if (permPrefs.getRequested(requestCode)&& status == -2) {
                    dialog = Navigation.getBlockedPermissionsDialog(activity, requestCode);
                    dialog.show();
                    return;
                }
            }
            else if (requestCode == 5) {
                permissionsChecked = true;
                // Code 5 goes straight to the background-location request.
                userPermission.requestBackgroundLocationPermission();
                return;
            }
            else if(requestCode == 2){
                permissionsChecked = true;
                // Setting these flags keeps onResume and the manufacturer dialog from firing again
                // when the exemption request returns.
                requestedWhiteListing = true;
                huaweiNotified = true;
                userPermission.requestIgnoreBatteryOptimization();
                return;
            }
            else if(requestCode == 4){
                Logger2.info(TAG,"Taking user to permissions page",activity);
                permissionsChecked = true;
                // If showExternalStorageSettings throws, the app-details page is opened instead.
                try{
                    Navigation.showExternalStorageSettings(activity);
                }
                catch(Exception ex){
                    Navigation.showApplicationSettings(activity, activity.getPackageName());
                }
                return;
            }
            else {
                return;
            }
            // Reached only by codes 0 and 1, and only when no earlier branch returned.
            userPermission.requestPermissions(requestCode);
        }
        else {
            permissionsChecked = true;
        }
    }

    @Override
    public void onPause(){
        permissionsChecked = false;
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[]  permessions,
                                           @NonNull int[] grantResult) {
        Logger2.debug(TAG, "Permission results received for requestCode: " + requestCode, activity);
        // Set so that the resume following the system permission dialog does not restart the
        // chain.
        permissionsChecked = true;
        if (requestCode == 0) {
            permPrefs.setRequested(requestCode, true);
            // For code 0 the chain is walked again from the top, which asks for code 0 again if it
            // is still not granted, or moves on.
            showAuthorizationMessage();
        }
        else if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // Code 1 on API 30 and later goes on to the background-location message, without
            // recording the request.
            Navigation.showMessageActivity(activity, 5);
        }
        else{
            // Every other case records the request and ends with the manufacturer dialog, or on
            // API 23 and later with the battery prompt when the app is not yet exempt.
            permPrefs.setRequested(requestCode, true);
            Logger2.info("Rica","It is here",activity);
            if (!ifHuaweiAlert(activity) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    Navigation.showMessageActivity(activity, 2);
                }
                else
                    Logger2.debug(TAG,"BATTERY OPTIMIZED!",activity);
            }

        }
    }

    /**
     * Starts the flow only when UserPermission.usesRuntimePermissions() passes, nothing was checked in
     * this visible period, and no battery request is pending.
     */
    @Override
    public void onResume(){
        boolean usesRuntimePermissions = UserPermission.usesRuntimePermissions();
        if (usesRuntimePermissions && !permissionsChecked && !requestedWhiteListing ) {
            permissionsChecked = true;
            showAuthorizationMessage();
        }
    }

    @Override
    public void onStop(){
        // Resets all three flags so the next start runs the whole chain again, manufacturer dialog
        // included.
        permissionsChecked = false;
        requestedWhiteListing = false;
        huaweiNotified = false;
    }


    /**
     * Sets the mark first, then opens at most one screen for the first unmet step. Example: on API
     * 29, with codes 0 and 1 at status 0, on a device failing the manufacturer check, the
     * background step is skipped and code 2 opens unless the app is already exempt.
     */
    public void showAuthorizationMessage() {
        Logger2.info("Rica","Showing auth messages",activity);
        permissionsChecked = true;

        Logger2.info("Rica","Showing mandatory",activity);
        if (userPermission.getStatus(0) != 0) {
            Logger2.info("Rica","Showed mandatory",activity);
            Navigation.showMessageActivity(activity, 0);
        } else {
            Logger2.info("Rica","Showing Optional",activity);
            if (userPermission.getStatus(1) != 0) {
                Logger2.info("Rica","Showed optional",activity);
                Navigation.showMessageActivity(activity, 1);
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                Navigation.showMessageActivity(activity, 5);
            }
            else {
                Logger2.info("Rica","Showing BATTERY OPTIMIZATION",activity);
                if (!ifHuaweiAlert(activity) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Logger2.info("Rica","Not huwaweiii and more than M",activity);
                    if (!powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        Logger2.info("Rica","IT IS NOT IGNORING SO WE ASK",activity);
                        Navigation.showMessageActivity(activity, 2);
                    }
                    else
                        Logger2.debug(TAG,"Battery Optimized",activity);
                }
            }
        }
    }
}

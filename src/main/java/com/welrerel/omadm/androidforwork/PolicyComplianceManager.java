/*
 * Applies the configured non-compliance action, but only when ProvisioningStateUtil reports the
 * device as managed; otherwise each entry point returns at once. Hidden packages are tracked in
 * ActivationPreferences as comma-separated user-app and system-app lists. A separate
 * blocking-policy list is hidden again whenever the other two are shown. applyNonComplianceAction
 * dispatches on the stored action code, onPasswordChanged hides installed user apps while
 * PolicyManager reports non-compliance, onApplicationInstalled hides each new app in that state,
 * and onDeactivate unhides the lists. All unhiding goes through showAllApps.
 */
package com.welrerel.omadm.androidforwork;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.quavarel.device.functions.Applications;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.androidforwork.device.functions.DevicePolicyManager;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.security.PolicyManager;

public class PolicyComplianceManager {
    private static final String TAG = PolicyComplianceManager.class.getSimpleName();

    public static void applyNonComplianceAction(Context context){
        Logger2.f(TAG, "applyNonComplianceAction", context);

        // Each public entry point begins with this check, so nothing is hidden or shown on a
        // device not managed by this app.
        boolean admin = ProvisioningStateUtil.isManagedByTestDPC( context );
        if( !admin ){
            Logger2.f(TAG, "Not managed by DPC, non compliance ignored", context);
            return;
        }

        PolicyManager policyManager = new PolicyManager( context );
        ActivationPreferences preferences = new ActivationPreferences( context );
        String unLockSystemApps = preferences.getPPDefianceHiddenSystemApps();
        Logger2.f(TAG, "systemAppsList " + unLockSystemApps, context);
        String unLockUserApps = preferences.getPPDefianceHiddenUserApps();
        String blockApps = preferences.getAfwBlockingPolicyApps();
        String action = preferences.getPPDefianceAction();
        Logger2.d(TAG, "Checking for PDF: " + action, context);
        // The action is stored as text, so each constant is compared in string form; for example
        // HIDE_APPS gives "2". A value matching none of the three codes does nothing.
        if( action.equals(NonComplianceAction.HIDE_APPS+"")){
            Logger2.d(TAG, "PDF compliant?", context);
            // When compliant, apps are restored and both hidden lists emptied; otherwise
            // onPasswordChanged runs the hiding again, which appends to the user list.
            if(  policyManager.isCompliant() ){
                Logger2.f(TAG, "It is compliant", context);
                showAllApps( context, unLockUserApps, unLockSystemApps, blockApps);
                preferences.setPPDefianceHiddenUserApps("");
                preferences.setPPDefianceHiddenSystemApps("");
            }else{
                Logger2.f(TAG, "Calling on pass changed",context);
                onPasswordChanged(context);
            }
        }else if( action.equals(NonComplianceAction.ALERT+"")){
            Logger2.f(TAG, "Show all apps", context);
            showAllApps( context, unLockUserApps, unLockSystemApps, blockApps);
            preferences.setPPDefianceHiddenUserApps("");
            preferences.setPPDefianceHiddenSystemApps("");

            // Under ALERT apps are always restored; only a non-compliant device also gets the
            // stored message, and an empty message shows nothing.
            if( policyManager.isCompliant() )
                return;

            final String message = preferences.getPPDefianceMsg();
            if( !message.equals("") ){
                final Context fc = context;
                // The dialog is started from a new thread, and FLAG_ACTIVITY_NEW_TASK is set
                // because context need not be an Activity.
                new Thread(){
                    public void run(){
                        Intent intent = new Intent( fc, DialogActivity.class );
                        intent.putExtra( "Sound", false );
                        intent.putExtra( "Message", message );
                        intent.putExtra( "Title","" + fc.getString(R.string.app_name ));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                        fc.startActivity( intent );
                    }
                }.start();

            }

        }else if( action.equals(NonComplianceAction.NOTHING+"")){
            showAllApps( context, unLockUserApps, unLockSystemApps, blockApps);
            preferences.setPPDefianceHiddenUserApps("");
            preferences.setPPDefianceHiddenSystemApps("");
        }

    }

    public static void onApplicationInstalled(Context context, String id ){

        boolean admin = ProvisioningStateUtil.isManagedByTestDPC( context );
        if( !admin ){
            return;
        }
        DevicePolicyManager dpm;
        ActivationPreferences preferences = new ActivationPreferences( context );
        PolicyManager pm = new PolicyManager( context );
        // Only a non-compliant device with the HIDE_APPS action hides the new app; in every other
        // case the install is ignored.
        if( pm.isCompliant() )
            return;
        else if( !preferences.getPPDefianceAction().equals(NonComplianceAction.HIDE_APPS+""))
            return;

        dpm = new DevicePolicyManager(context);
        boolean  res = dpm.setApplicationHidden(id, true);

        Logger2.d(TAG, "Hide: " + id + ",result: " +res, context);

        String hiddenApps = preferences.getPPDefianceHiddenUserApps();
        // Appends the package to the stored list: "a,b" plus "c" gives "a,b,c", while an empty
        // list gives just "c". The list is updated whatever setApplicationHidden returned.
        id = ( hiddenApps.equals("")? id : hiddenApps  + "," +id );
        preferences.setPPDefianceHiddenUserApps(id);
        Logger2.d(TAG, "Updated Hidden UserList: " + id, context);

    }

    public static void onDeactivate( Context context){
        boolean admin = ProvisioningStateUtil.isManagedByTestDPC( context );
        if( !admin ){
            return;
        }
        Logger2.f(TAG,"Unhiding-apps in case they were hidden", context);
        ActivationPreferences preferences = new ActivationPreferences( context );
        PolicyManager pm = new PolicyManager( context );
        // Unhides only with HIDE_APPS set and a non-compliant device, the state the hiding paths
        // leave apps hidden in. The lists are not cleared here, and blocked apps are passed as ""
        // so none are hidden again.
        if( !preferences.getPPDefianceAction().equals(NonComplianceAction.HIDE_APPS+"") || pm.isCompliant())
            return;

        Logger2.f(TAG,"They might be hidden",context);

        String unLockSystemApps = preferences.getPPDefianceHiddenSystemApps();
        String unLockUserApps = preferences.getPPDefianceHiddenUserApps();
        showAllApps( context, unLockUserApps, unLockSystemApps, "");

    }

    public static void onPasswordChanged(Context context){
        String action, systemApps, userApps, blockedApps;
        boolean admin = ProvisioningStateUtil.isManagedByTestDPC( context );
        if( !admin ){
            Logger2.f(TAG,"not managed by dpc, exited", context);

            return;
        }
        Logger2.d(TAG, "PDF password changed", context);
        PolicyManager policyManager = new PolicyManager( context );
        ActivationPreferences preferences = new ActivationPreferences( context );
        action = preferences.getPPDefianceAction();
        systemApps = preferences.getPPDefianceHiddenSystemApps();
        userApps = preferences.getPPDefianceHiddenUserApps();
        blockedApps = preferences.getAfwBlockingPolicyApps();
        Logger2.d(TAG, "PDF Action = " + action, context);
        if( action.equals(NonComplianceAction.HIDE_APPS+"")){
            Logger2.f(TAG, "action wants to hide apps" ,context);
            if(  !policyManager.isCompliant() ){
                Logger2.f(TAG, "IT AINT COMPLIANT", context);
                Logger2.f(TAG, "hiding ALL user apps", context);
                Applications applications = new Applications(context);
                String [] installedApps = applications.installed.getUserApps();
                ProvisioningStateUtil.setApplicationsHidden(context, installedApps, true);
                if(installedApps != null ){
                    Logger2.f(TAG, "checking for hidden apps", context);
                    // The whole installed list is appended, so a package already recorded appears
                    // twice; "a" plus installed ["a","b"] gives "a,a,b", which showAllApps simply
                    // unhides twice.
                    userApps += (userApps.equals("")?"":",")+ TextUtils.join(",", installedApps);
                    preferences.setPPDefianceHiddenUserApps(userApps);

                }
                // System apps are not discovered here; only those already saved in the system list
                // are hidden again.
                if( !systemApps.equals("") ){
                    String [] systemAppsArr = systemApps.split(",");
                    Logger2.f(TAG, "hiding system apps saved", context);
                    ProvisioningStateUtil.setApplicationsHidden(context, systemAppsArr, true);
                }
                preferences.print();
            }else{
                Logger2.f(TAG, "Showing all apps cuz it is compliant",context);
                // Unlike applyNonComplianceAction, only the user list is cleared here, so the
                // saved system list is kept for the next hiding round.
                showAllApps(context, userApps, systemApps, blockedApps);
                preferences.setPPDefianceHiddenUserApps("");
            }
        }
        Logger2.f(TAG, "weeeee exiteds", context);

    }

    /**
     * Each list is comma-separated package names, and an empty string skips that list. User and
     * system apps are unhidden first and blocked apps hidden last, so a package in both a hidden
     * list and the blocked list ends up hidden.
     */
    private static void showAllApps(Context context, String userApps, String systemApps, String blockedApps){
        if( !userApps.equals("")){
            String [] userAppsList = userApps.split(",");
            Logger2.d(TAG, "UserApps [ " + TextUtils.join(",", userAppsList) + "]", context);
            ProvisioningStateUtil.setApplicationsHidden(context, userAppsList, false);
        }
        if( !systemApps.equals("")){
            String [] systemAppsList = systemApps.split(",");
            Logger2.d(TAG, "SystemApps [ " + TextUtils.join(",", systemAppsList) + "]", context);
            ProvisioningStateUtil.setApplicationsHidden(context,systemAppsList, false);
        }

        if( !blockedApps.equals("")){
            String [] blockedList = blockedApps.split(",");
            Logger2.d(TAG, "blockedApps [ " + TextUtils.join(",", blockedList) + "]", context);
            ProvisioningStateUtil.setApplicationsHidden(context,blockedList, true);
        }
    }

    /**
     * Codes for the stored non-compliance action, compared as strings against the
     * ActivationPreferences value.
     */
    public interface NonComplianceAction {
        int NOTHING = 0;
        int ALERT =1;
        int HIDE_APPS = 2;
    }

}

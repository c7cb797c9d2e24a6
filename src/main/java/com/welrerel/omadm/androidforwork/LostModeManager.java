/*
 * Turns lost mode on or off and keeps the flag in ActivationPreferences. Enabling locks the device
 * through the password-policy controller and broadcasts a "lost_mode" intent. Disabling cancels
 * the lost-mode notification. If a last-location time was saved with setLastLocationDate,
 * disabling also shows that time once in DialogActivity and clears it.
 */
package com.welrerel.omadm.androidforwork;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.quavarel.mediastore.PasswordPolicy2;
import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.DateFormatter;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.omatree.Constants;

public class LostModeManager {

    private static final String TAG = "LostMode";
    Context context;
    ActivationPreferences preferences;


    public LostModeManager(Context c ){
        context = c;
        preferences = new ActivationPreferences(context);
    }

    private void cancelStickyNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and id must match those used when the lost-mode notification was posted, or this
        // cancel has no effect.
        notificationManager.cancel("Dpc_Notification",
                Constants.NotificationIds.NOTIF_LOSTMODE );
    }

    public void clearLastLocationDate(){
        preferences.setLastLocationDate("");
    }

    public String getLastLocationDate(){
        String date = preferences.getLastLocationDate();
        // The stored value is the Long written by setLastLocationDate as decimal text, or empty
        // after clearLastLocationDate; an empty value is returned unformatted.
        if( !date.equals("")){
                date = DateFormatter.formatDate(Long.parseLong(date), context.getString(R.string.lastloc_date_format));
        }

        return date;
    }

    public boolean getLostMode(){
        return preferences.getLostMode();
    }

    public void setLastLocationDate(Long date){
        // Stored as decimal text, for example 42L becomes "42", which getLastLocationDate parses
        // back with Long.parseLong.
        preferences.setLastLocationDate(date+"");
    }

    private void showLastLocationDialog(){

        String date = getLastLocationDate();
        if( date.equals(""))
            return;
        // Cleared before the split check, so a saved date leads to at most one dialog even when
        // the check below returns early.
        clearLastLocationDate();
        // The formatted date must contain a space; for a result "A B", "A" and "B" fill the
        // message's two placeholders.
        String []dateArr = date.split(" ");
        if( dateArr.length < 2)
            return;
        new Thread(){
            public void run(){
                Intent intent = new Intent( context, DialogActivity.class );
                intent.putExtra( "Sound", false );
                intent.putExtra( "Message", context.getString(R.string.dialog_lastlocation, dateArr[0], dateArr[1]) );
                intent.putExtra( "Title","" + context.getString(R.string.app_name ));
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a plain
                // Context, not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity( intent );
            }
        }.start();

    }

    private void showStickyNotification() {
        Logger2.f("RicaWifi", "broadcasting lost_mode", context);

        Intent intent = new Intent( "lost_mode");

            context.sendBroadcast(intent);

        Logger2.f("RicaWifi", "done broadcasting deactivation", context);

    }

    public void setLostMode(boolean enable){
        // The flag is saved before either branch runs, so it changes even if a later step throws.
        preferences.setLostMode( enable );
        if( !enable ){
            cancelStickyNotification();
            showLastLocationDialog();
            return;
        }
        new DeviceAdminController(context).createInstance(PasswordPolicy2.class).lockNow();
        showStickyNotification();
    }
}

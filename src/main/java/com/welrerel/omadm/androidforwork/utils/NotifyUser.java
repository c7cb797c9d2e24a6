/*
 * Static helpers that steer the user toward updating the Google Play services package, either
 * through a store dialog or through broadcasts that other components turn into notifications, plus
 * a cancel for the update notification. The only shared state is the package-name constant, which
 * builds the store links and backs the package check, and no call order is required.
 */
package com.welrerel.omadm.androidforwork.utils;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.omatree.Constants;

public class NotifyUser {

    private static final String TAG = NotifyUser.class.getSimpleName();

    public static final String GPS_PACKAGE_NAME = "com.google.android.gms";

    public static void cancelNotifUpdateGPS(Context context){
        Logger2.debug(TAG, "Cancelling Update GPS notification...", context);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancellation matches on both the tag and the id, so a notification posted with this id
        // but a different tag or no tag stays visible.
        mNotificationManager.cancel("Dpc_Notification",Constants.NotificationIds.NOTIF_UPDATE_GPS);
    }

    /**
     * Exact, case-sensitive match; a null packageName throws NullPointerException here rather than
     * returning false.
     */
    public static boolean isGPS(String packageName) {
        return packageName.equals(GPS_PACKAGE_NAME);
    }

    public static void showDialogUpdateGPS(final Context context) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.afw_dialog_update_play);
        alertDialogBuilder.setTitle(R.string.afw_dialog_update_play_title);
        alertDialogBuilder.setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The market scheme is tried first. The fallback call in the catch is
                        // unguarded, so if no browser can handle https either, that
                        // ActivityNotFoundException reaches the caller.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + GPS_PACKAGE_NAME)));
                        } catch (ActivityNotFoundException anfe) {
                            // No store app installed: open the store page in a browser
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + GPS_PACKAGE_NAME)));
                        }
                    }
                  });

        // A null listener means Cancel only dismisses the dialog.
        alertDialogBuilder.setNegativeButton(R.string.cancel,null);
        alertDialogBuilder.show();
    }

    /**
     * Nothing is posted here; an implicit broadcast carrying only the action string and no extras
     * is sent, and any registered receiver decides what to show.
     */
    public static void showNotifOpenPlayStore(Context context) {
        Logger2.log("RicaWifi", "broadcasting open_playstore", context);
        Intent intent = new Intent("open_playstore");
        context.sendBroadcast(intent);
        Logger2.log("RicaWifi", "done broadcasting open_playstore", context);
    }

    public static void showNotifProfileReady(Context context) {
        Logger2.log("RicaWifi", "broadcasting profile_ready", context);
        Intent intent = new Intent("profile_ready");
        context.sendBroadcast(intent);
        Logger2.log("RicaWifi", "done broadcasting profile_ready", context);
    }

    public static void showNotifUpdateGPS(final Context context) {
        Logger2.log("RicaWifi", "broadcasting update_GPS", context);
        Intent intent = new Intent("update_GPS");
        context.sendBroadcast(intent);
        Logger2.log("RicaWifi", "done broadcasting update_GPS", context);
    }

}

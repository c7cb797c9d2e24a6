package com.welrerel.mobileit;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welrerel.omadm.sharedprefs.UserPreferences;

/**
 * The "don't show again" action of the missing-permissions notification: cancels that
 * notification and turns the notification off. Shows nothing.
 */
public class NotificationActivity extends Activity {

    private static final String EXTRA_ID = "NOTIFICATION_ID";
    private static final String EXTRA_TAG = "NOTIFICATION_TAG";

    public static PendingIntent getDismissIntent(int notificationId, String tag, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_ID, notificationId);
        intent.putExtra(EXTRA_TAG, tag);
        return PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(getIntent().getStringExtra(EXTRA_TAG), getIntent().getIntExtra(EXTRA_ID, 0));
        new UserPreferences(this).putBoolean("optional_permissions_notify", false);
        finish();
    }
}

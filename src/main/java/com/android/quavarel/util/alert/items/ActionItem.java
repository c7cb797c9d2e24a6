package com.android.quavarel.util.alert.items;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.quavarel.R;
import com.android.quavarel.util.alert.AlertBuilder;

/**
 * The drop-down notification of an alert: it stays while the alert is shown, and tapping it
 * stops the alert.
 */
public class ActionItem implements AlertBuilder.Item {
    private static final String TAG = "AttentionAlert";
    private static final int NOTIFICATION_ID = 7411;
    private static final String ACTION_STOP = "com.android.quavarel.util.alert.STOP";

    private final Context context;
    private BroadcastReceiver receiver;

    public ActionItem(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void start(final AlertBuilder alert) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alert.dismiss();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        Intent stop = new Intent(ACTION_STOP).setPackage(context.getPackageName());
        PendingIntent tap = PendingIntent.getBroadcast(context, 0, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context,
                context.getString(R.string.channel_default_id))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alert_stop_text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(TAG, NOTIFICATION_ID, notification.build());
    }

    @Override
    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(TAG, NOTIFICATION_ID);
    }
}

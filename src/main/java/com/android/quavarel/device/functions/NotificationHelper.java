/*
 * Registers a notification channel with default importance on Android 8.0 and later, optionally
 * without sound. On older versions the method only logs, because notification channels do not
 * exist there.
 */
package com.android.quavarel.device.functions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.android.quavarel.util.Logger2;

public class NotificationHelper
{
    public static void createChannel(Context context, String channelId, String name, boolean muteNotificationSound)
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            Logger2.info("Registering notification channel.");
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);

            if (muteNotificationSound)
                channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        else
        {
            Logger2.info("OS version too low to register notification channel.");
        }
    }
}

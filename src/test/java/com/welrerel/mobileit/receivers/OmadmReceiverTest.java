package com.welrerel.mobileit.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.welrerel.mobileit.R;
import com.welrerel.mobileit.services.BackgroundBroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OmadmReceiverTest
{
    /**
     * The in-app notices go to the default channel, the one the app creates, and the Play Store
     * notice opens the Play Store.
     */
    @Test
    public void noticesUseTheDefaultChannelAndThePlayStoreNoticeOpensThePlayStore()
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(BackgroundBroadcastService.class).create();
        ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String channel = app.getString(R.string.channel_default_id);

        app.sendBroadcast(new Intent("create_wifi").putExtra("ssid", "office"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(channel, notices.getNotification("Dpc_Notification", 17).getChannelId());
        app.sendBroadcast(new Intent("shortcuts_ready"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(channel, notices.getNotification("Dpc_Notification", 17).getChannelId());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
        app.sendBroadcast(new Intent("open_playstore"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification playStore = notices.getNotification("Dpc_Notification", 124);
        assertEquals(app.getString(R.string.legacy_playstore_notif_title), playStore.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(store, shadowOf(playStore.contentIntent).getSavedIntent().getComponent());
    }
}

/*
 * Keeps a long-running service that owns two dynamically registered broadcast receivers: one for
 * package install, removal and replacement and for media mount or eject events, and one for
 * connectivity changes. onCreate records the running instance in a static field and re-registers
 * both receivers. onStartCommand promotes the service to the foreground on Android O and later and
 * asks to be recreated after being killed. onDestroy may start the service again when the device
 * is activated, and the static running flag, shared with stop(), limits that self-restart: it is
 * set to 1 when a restart is issued and reset to 0 by stop().
 */
package com.welrerel.omadm.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.receivers.WifiStateReceiver;

public class BackgroundBroadcastService extends Service {

    /**
     * Set to the current instance in onCreate; onDestroy clears it only if it still refers to the
     * instance being destroyed.
     */
    public static BackgroundBroadcastService broadcastService;
    /**
     * Holds 0 or 1: onDestroy restarts the service only while it is 0 and then sets it to 1, and
     * stop() acts only while it is 1 and sets it back to 0.
     */
    public static int running;

    /**
     * Refuses construction once an instance has been recorded in broadcastService, throwing a
     * RuntimeException.
     */
    public BackgroundBroadcastService() {
        if (broadcastService != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Returns the recorded instance, or, when none is recorded, a fresh instance that is not
     * stored, so repeated calls before onCreate each return a different object.
     */
    public static synchronized BackgroundBroadcastService getInstance() {
        if (broadcastService == null) {
            return new BackgroundBroadcastService();
        }

        return broadcastService;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastService = this;

        // Unregistering first means onCreate can run again without the same receiver objects being
        // registered twice from this context; when they were not registered, unregisterReceiver
        // throws and the catch only logs.
        try {
            unregisterReceiver(ApplicationsReceiver.getInstance());
            unregisterReceiver(WifiStateReceiver.getInstance());
        } catch (Exception e) {
            Logger2.log(BackgroundBroadcastService.class.getSimpleName(),
                    "No receiver registered, getting new instance of receiver", this);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        // Both data schemes are needed because package broadcasts carry package: URIs and media
        // mount or eject broadcasts carry file: URIs, and a filter with data schemes rejects
        // intents whose data has another scheme.
        intentFilter.addDataScheme("package");
        intentFilter.addDataScheme("file");
        registerReceiver(ApplicationsReceiver.getInstance(), intentFilter);

        IntentFilter wifiStateIntent = new IntentFilter();
        // CONNECTIVITY_ACTION carries no data, so this filter is kept separate from the
        // scheme-restricted one above, which would not match it.
        wifiStateIntent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(WifiStateReceiver.getInstance(), wifiStateIntent);

    }

    @Override
    public void onDestroy() {

        // Either branch of getInstance() yields an object of this class, so the intent targets
        // this same service.
        Intent broadcastService = new Intent(this, BackgroundBroadcastService.getInstance().getClass());

        // Restarts the service at most once while running stays 1: the first destroy on an
        // activated device sets the flag, and only stop() resets it.
        if (ActivationUtils.isActivated(BackgroundBroadcastService.this) && BackgroundBroadcastService.running == 0){
            running = 1;
            startService(broadcastService);
        }
        if (BackgroundBroadcastService.broadcastService == this) {
            BackgroundBroadcastService.broadcastService = null;
        }
        super.onDestroy();
        // The receivers are released after super.onDestroy(); if they were never registered from
        // this context the exception is only logged.
        try {
            unregisterReceiver(ApplicationsReceiver.getInstance());
            unregisterReceiver(WifiStateReceiver.getInstance());

        } catch (Exception e) {
            Logger2.log(BackgroundBroadcastService.class.getSimpleName(),
                    "No receiver registered, getting new instance of receiver", this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with the same id on later start commands does not add a
            // second channel, so this block is safe to repeat on every start.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = "YAS";
            // Create the channel for the notification
            int mImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel("my_channel_01", name, mImportance);
            // Set the Notification Channel for the Notification Manager.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
            Notification notif = new Notification.Builder(this,"my_channel_01").setSmallIcon(R.drawable.icon).setStyle(new Notification.InboxStyle()).setContentTitle(getString(R.string.bgbc_notification_title)).build();
            // Foreground status with notification id 12 keeps the service from being stopped as a
            // background service on Android O and later; below O no notification is shown.
            startForeground(12, notif);
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return Service.START_STICKY;
    }

    public void start() {
    }

    public void stop() {
        // Does nothing unless a self-restart has marked the service running.
        if (BackgroundBroadcastService.running == 1 ){
            Intent broadcast = new Intent(BackgroundBroadcastService.this, BackgroundBroadcastService.class);
            stopService(broadcast);
            running = 0;
        }

    }

}

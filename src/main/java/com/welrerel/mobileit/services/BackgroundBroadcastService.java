/*
 * Keeps a set of broadcast receivers registered while the service runs, and keeps the service
 * itself running. onCreate first tries to unregister receivers left from an earlier run, then
 * registers the ApplicationsReceiver for package and media events, one Wi-Fi receiver chosen by
 * device maker, and a new OmadmReceiver for the app's own action strings. onStartCommand promotes
 * the service to the foreground with a notification on Android O and later, and returns
 * START_STICKY so the system recreates it after a kill. onDestroy asks for a restart while the
 * device is activated, then unregisters the same receivers, choosing the Wi-Fi one by the same
 * device check as onCreate.
 */
package com.welrerel.mobileit.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.android.quavarel.device.utils.DeviceChecks;
import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.receivers.OmadmReceiver;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.omatree.nodes.ext.samsung.receivers.WifiStateReceiverSamsung;
import com.welrerel.omadm.receivers.ApplicationsReceiver;
import com.welrerel.omadm.receivers.WifiStateReceiver;

/**
 * Registers the application, wifi state and OMA DM receivers and runs as a foreground service.
 */

public class BackgroundBroadcastService extends Service {

    /**
     * Checked by the constructor; a non-null value makes any further construction throw.
     */
    public static BackgroundBroadcastService broadcastService;
    public BackgroundBroadcastService() {
        if (broadcastService != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Returns the stored instance when it is set, otherwise constructs a new one; onDestroy uses
     * the result only for its class.
     */
    public static synchronized BackgroundBroadcastService getInstance() {
        return broadcastService == null ? new BackgroundBroadcastService() : broadcastService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so any bind request fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the first call that throws skips the rest of the calls here; the catch
        // only logs and registration goes on.
        try {
            unregisterReceiver(ApplicationsReceiver.getInstance());
            unregisterReceiver(WifiStateReceiver.getInstance());
            unregisterReceiver(WifiStateReceiverSamsung.getInstance());

            unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger2.info(BackgroundBroadcastService.class.getSimpleName(), "No receiver registered, getting new instance of receiver", this);
        }

        // Because data schemes are added, an intent matches only if its data uses the package or
        // file scheme: package events carry package: URIs and media events carry file: paths.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        filter.addDataScheme("file");
        registerReceiver(ApplicationsReceiver.getInstance(), filter);

        // Samsung devices get WifiStateReceiverSamsung for Wi-Fi state changes only; other devices
        // get WifiStateReceiver, which also hears connectivity changes.
        if(DeviceChecks.isSamsungDevice()) {
            BroadcastReceiver device_specific_reciever;

            Logger2.info("Rica","MAKING SAMSUNG",this);

            IntentFilter filter1 = new IntentFilter();
            filter1.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            device_specific_reciever = WifiStateReceiverSamsung.getInstance();

            registerReceiver(device_specific_reciever, filter1);
        } else {
            BroadcastReceiver device_specific_reciever;

            IntentFilter filter2 = new IntentFilter();
            filter2.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // WifiStateReceiver adds the queued networks once Wi-Fi is the active network, which
            // comes after the state change.
            filter2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            device_specific_reciever = WifiStateReceiver.getInstance();
            registerReceiver(device_specific_reciever,filter2);
        }


        // A fresh receiver per onCreate; the previous one is unregistered above when the earlier
        // unregister calls succeed.
        receiver = new OmadmReceiver();

        // Despite its name this filter holds every in-app action the OmadmReceiver handles, not
        // only Wi-Fi creation.
        IntentFilter filter_create_wifi = new IntentFilter();
        filter_create_wifi.addAction("create_wifi");
        filter_create_wifi.addAction("shortcuts_ready");
        filter_create_wifi.addAction("locked_with_sound");
        filter_create_wifi.addAction("apk_download");
        filter_create_wifi.addAction("deactivation");
        filter_create_wifi.addAction("app_uninstalled");
        filter_create_wifi.addAction("lost_mode");
        filter_create_wifi.addAction("remote_desktop_start");
        filter_create_wifi.addAction("remote_desktop_end");
        filter_create_wifi.addAction("public_app_installed");
        filter_create_wifi.addAction("public_app_uninstalled");
        filter_create_wifi.addAction("open_playstore");
        filter_create_wifi.addAction("profile_ready");
        filter_create_wifi.addAction("update_GPS");

        // From Android 13 the flag RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
        // this receiver; older releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter_create_wifi, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter_create_wifi);
    }


    /**
     * Set in onCreate and unregistered in onDestroy and in the next onCreate.
     */
    OmadmReceiver receiver;


    @Override
    public void onDestroy() {
        // The restart is requested before teardown, so stopping an activated device's service
        // through stop() leads straight back to a new start.
        Intent broadcastService = new Intent(this, BackgroundBroadcastService.getInstance().getClass());
        if(ActivationUtils.isActivated(this)){
            startService(broadcastService);
        }
        super.onDestroy();
        // Same pattern as onCreate: the first unregister that throws skips the rest and is only
        // logged.
        try {
            unregisterReceiver(ApplicationsReceiver.getInstance());

            BroadcastReceiver device_specific_reciever;

            if (DeviceChecks.isSamsungDevice())device_specific_reciever = WifiStateReceiverSamsung.getInstance();
            else device_specific_reciever = WifiStateReceiver.getInstance();

            unregisterReceiver(device_specific_reciever);
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Logger2.info("BGBC","No receiver registered, getting new instance of receiver",this);
        }
    }

    public void start() {
    }



    /**
     * Stopping the service runs onDestroy, which starts it again when ActivationUtils reports the
     * device as activated.
     */
    public void stop() {
        stopService(new Intent(this, BackgroundBroadcastService.class));
    }

    /**
     * The intent is not read, so the null intent a sticky restart can deliver causes no problem.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.info("Rica","START COMMAND",this);
        //---------Foreground Service Compulsory-------//
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // High importance with the sound cleared; calling createNotificationChannel again with
            // an existing id does not reset a channel the user has changed.
            NotificationChannel notificationChannel =
                    new NotificationChannel("my_channel_01", "YAS", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification =
                    new Notification.Builder(this, "my_channel_01")
                            .setSmallIcon(R.drawable.icon)
                            .setStyle(new Notification.InboxStyle())
                            .setContentTitle(getString(R.string.bgbc_notification_title))
                            .build();
            // The notification id must be non-zero for startForeground; 12 also identifies the
            // notification to the notification manager.
            startForeground(12, notification);
        }
        // START_STICKY makes the system recreate the service after it is killed for memory.
        return START_STICKY;
    }
}

/*
 * Runs one device-management sync at a time as a started Android service. handleCommand takes a
 * listener class, a Profile and a Notification from the start intent, registers the listener for
 * session events on LocalBroadcastManager and builds the shared NotificationHandler.
 * startOmaSession then runs MobitSync.execute on an AsyncTask while the service is in the
 * foreground and holds a partial wake lock. When the task ends it clears the static
 * sessionInProgress flag and stops the service, and onDestroy unregisters the listener and closes
 * the notification.
 */
package com.welrerel.omadm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.quavarel.device.activities.PopUpActivity;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.ReflectUtils;
import com.welrerel.omadm.activities.util.NotificationHandler;
import com.welrerel.omadm.db.Profile;

public class Session extends Service {
    private static final String TAG = Session.class.getSimpleName();

    public static final String EXTRA_EVENTS_LISTENER = "extra_events_listener";
    public static final String EXTRA_NOTIFICATION = "extra_notification";
    public static final String EXTRA_PROFILE = "extra_profile";

    /**
     * Static so other code can reach it through getNotificationHandler; each accepted trigger
     * replaces it, and it stays null until the first one.
     */
    private static NotificationHandler notif_handler;

    /**
     * Static, so it outlives one service instance; it is set and cleared only from main-thread
     * callbacks (service lifecycle and onPostExecute), so the check in handleCommand needs no
     * lock.
     */
    private static boolean sessionInProgress;
    private EventsListener listener;

    private PowerManager powerManager;

    public static NotificationHandler getNotificationHandler() {
        return notif_handler;
    }

    private void handleCommand(Intent intent, int id) {
        if(intent == null) {
            Logger2.debug(TAG, "Dropping trigger: Bad intent!", this);
            return;
        }

        // A trigger arriving while a sync runs is dropped, not queued; the null check comes first
        // so a bad intent never leaves the flag set.
        if(sessionInProgress) {
            Logger2.error(TAG, "Dropping trigger: Session already in progress!", this);
            return;
        }
        sessionInProgress = true;

        // The extra must hold a Class object, not an instance; registerReceiver below requires the
        // created listener to be a BroadcastReceiver.
        Class<? extends EventsListener> eltype = (Class<? extends EventsListener>) intent.getSerializableExtra(EXTRA_EVENTS_LISTENER);
        listener = (EventsListener) ReflectUtils.createInstance(eltype, null, null);
        // IntentFilter matches actions exactly, so senders must use these EventsBroadcaster
        // actions, trailing underscore included.
        IntentFilter filter = new IntentFilter();
        filter.addAction(EventsBroadcaster.EVENT_APPLICATION_DOWNLOADED);
        filter.addAction(EventsBroadcaster.EVENT_CONFIG_APN_ADDED);
        filter.addAction(EventsBroadcaster.EVENT_CONFIG_PROFILE_ADDED);
        filter.addAction(EventsBroadcaster.EVENT_CONFIG_PROFILE_MATCHED);
        filter.addAction(EventsBroadcaster.EVENT_CONFIG_TRIGGER_AUTHENTICATED);
        filter.addAction(EventsBroadcaster.EVENT_CONFIG_URL_VERIFIED);
        filter.addAction(EventsBroadcaster.EVENT_CONNECTION_COMPLETED);
        filter.addAction(EventsBroadcaster.EVENT_CONNECTION_DOWNLOADING);
        filter.addAction(EventsBroadcaster.EVENT_CONNECTION_RETRYING);
        filter.addAction(EventsBroadcaster.EVENT_CONNECTION_STARTING);
        filter.addAction(EventsBroadcaster.EVENT_CONNECTION_UPLOADING);
        filter.addAction(EventsBroadcaster.EVENT_CRASHREPORT_COMPLETED);
        filter.addAction(EventsBroadcaster.EVENT_CRASHREPORT_STARTED);
        filter.addAction(EventsBroadcaster.EVENT_SENDING_REQUEST_COMPLETED);
        filter.addAction(EventsBroadcaster.EVENT_SENDING_REQUEST_STARTED);
        filter.addAction(EventsBroadcaster.EVENT_SESSION_COMPLETED);
        filter.addAction(EventsBroadcaster.EVENT_SESSION_STARTED);
        filter.addAction(EventsBroadcaster.EVENT_TRIGGER_ACCEPTED);
        filter.addAction(EventsBroadcaster.EVENT_SHOW_NOTIFICATION);

        // A raw action string, not an EventsBroadcaster constant.
        filter.addAction("create_wifi");

        LocalBroadcastManager.getInstance(this).registerReceiver(listener, filter);

        Profile prf = (Profile) intent.getSerializableExtra(EXTRA_PROFILE);
        Notification notif = (Notification) intent.getParcelableExtra(EXTRA_NOTIFICATION);
        // The start id doubles as the notification id and the startForeground id; start ids begin
        // at 1, and startForeground rejects 0.
        notif_handler = new NotificationHandler(this, notif, id);

        startOmaSession(id, prf, notif);
    }

    private void startOmaSession(final int id, Profile prf, final Notification notif) {
        Logger2.info(TAG, "=||========================||=", this);
        Logger2.info(TAG, "=||={STARTING OMA SESSION}=||= => id=" + id, this);
        Logger2.info(TAG, "=||========================||=", this);

        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker, so
        // the foreground state and wake lock are in place before MobitSync starts; the Boolean
        // result is not used.
        new AsyncTask<Object, Void, Boolean>() {
            private PowerManager.WakeLock wl;

            @Override
            protected void onPreExecute() {
                acquireLock();
                startForeground(id, notif);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                Profile prf = (Profile) params[0];
                MobitSync pp = new MobitSync(Session.this, prf);
                return pp.execute();
            }

            // Clears the flag first so a new trigger is accepted; stopSelf leads to onDestroy,
            // which unregisters the listener.
            @Override
            protected void onPostExecute(Boolean result) {
                sessionInProgress = false;
                stopForeground(true);
                stopSelf();
                releaseLock();

                Logger2.info(TAG, "=||=================||=", Session.this);
                Logger2.info(TAG, "=||={Service ENDED}=||=", Session.this);
                Logger2.info(TAG, "=||=================||=", Session.this);
            }

            // Releases any earlier lock held by this task, then takes a partial wake lock that
            // keeps the CPU running with the screen off until releaseLock.
            private void acquireLock() {
                releaseLock();
                wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "session");
                wl.acquire();
            }

            private void releaseLock() {
                if(wl != null)
                    wl.release();
            }
        }.execute(prf);
    }

    /**
     * Started-only service: binding is refused.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resets the static flag for each new instance and caches PowerManager for acquireLock.
     */
    @Override
    public void onCreate() {
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        sessionInProgress = false;
    }

    @Override
    public void onDestroy() {
        sessionInProgress = false;
        PopUpActivity.dismissAll(this);
        notif_handler.closeNotification();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
    }

    /**
     * Because onStartCommand is overridden without calling super, the framework does not also
     * route through here, so a trigger is handled once.
     */
    @Override
    public void onStart(Intent intent, int id) {
        handleCommand(intent, id);
    }

    /**
     * START_NOT_STICKY: if the process is killed mid-sync the service is not recreated until a new
     * start intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        handleCommand(intent, id);
        return START_NOT_STICKY;
    }
}

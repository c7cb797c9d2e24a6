package com.welrerel.omadm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.localization.Localization;

/**
 * EventsListener should be extended by all classes that would like to receive events.
 */
public abstract class EventsListener extends BroadcastReceiver {
    private final static String TAG = EventsListener.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("SampleWIFI", " event listener got broadcast!", context);
        try {
            String action = intent.getAction();
            String source = intent.getStringExtra(EventsBroadcaster.EXTRA_SOURCE);
            String dest = context.getPackageName();

            Logger2.log(TAG, "action received: "+ action, context);
            Logger2.log(TAG, "source: "+ source, context);
            Logger2.log(TAG, "destination: "+ dest, context);

            if (action == null) {
                Logger2.log("SampleWifi", "Action is null", context);
            }

            if (source == null || dest.equals(source)) {

                if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONFIG_APN_ADDED)) {
                    onConfigApnAdded(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONFIG_PROFILE_ADDED)) {
                    onConfigProfileAdded(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONFIG_PROFILE_MATCHED)) {
                    onConfigProfileMatched(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONFIG_TRIGGER_AUTHENTICATED)) {
                    onConfigTriggerAuthenticated(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONFIG_URL_VERIFIED)) {
                    onConfigUrlVerified(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_SENDING_REQUEST_STARTED)) {
                    onSendingRequestStarted(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_SENDING_REQUEST_COMPLETED)) {
                    onSendingRequestCompleted(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT, false), intent.getIntExtra(EventsBroadcaster.EXTRA_REASON, -1));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONNECTION_STARTING)) {
                    onConnectionStarting(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONNECTION_UPLOADING)) {
                    onConnectionUploading(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONNECTION_DOWNLOADING)) {
                    onConnectionDownloading(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONNECTION_RETRYING)) {
                    onConnectionRetrying(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_CONNECTION_COMPLETED)) {
                    onConnectionCompleted(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_TRIGGER_ACCEPTED)) {
                    Logger2.log(TAG, "inside \"EVENT_TRIGGER_ACCEPTED\" scope!!", context);
                    Localization.updateLocale(context);
                    onTriggerAccepted(context, (Profile) intent.getSerializableExtra(EventsBroadcaster.EXTRA_PROFILE));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_SESSION_STARTED)) {
                    onSessionStarted(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_SESSION_COMPLETED)) {
                    Localization.updateLocale(context);
                    onSessionCompleted(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_RESULT,false), intent.getIntExtra(EventsBroadcaster.EXTRA_REASON, -1));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_APPLICATION_DOWNLOADED)) {
                    Localization.updateLocale(context);
                    onApplicationDownloaded(context, (InstallAppInfo)intent.getSerializableExtra(EventsBroadcaster.EXTRA_APPINFO), intent.getBooleanExtra(EventsBroadcaster.EXTRA_ONGOING, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_SHOW_NOTIFICATION)) {
                    Localization.updateLocale(context);
                    onShowNotification(context, intent.getStringExtra(EventsBroadcaster.EXTRA_MESSAGE), intent.getBooleanExtra(EventsBroadcaster.EXTRA_PERSISTENT, false), intent.getBooleanExtra(EventsBroadcaster.EXTRA_BEEP, false));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_MISSING_PERMISSIONS)) {
                    Localization.updateLocale(context);
                    onMissingPermissions(context, intent.getBooleanExtra(EventsBroadcaster.EXTRA_PERSISTENT, true));
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_MANAGED_ACCNT_EXPIRED)) {
                    Localization.updateLocale(context);
                    onManagedAccountExpired(context);
                } else if (action.equalsIgnoreCase(EventsBroadcaster.EVENT_ADD_MANAGED_ACCNT)) {
                    onAddManagedAccount(context, intent.getStringExtra(EventsBroadcaster.EXTRA_TOKEN));
                }
            } else {
                Logger2.log(TAG, "trigger rejected: source is different application", context);
            }
        } catch (Exception ex) {
            Logger2.log("SampleWifi", "Exception in EventslIstnerne", context);
            Logger2.log("SampleWifi", "Exception is: " + ex.getMessage() + " Cause: " + ex.getCause(), context);
            Logger2.log(TAG, "onReceive failed. Source is different than application???", context);

            Logger2.logException(ex);
        }
    }
    /**
     * Called when {@link EventsBroadcaster#broadcastConfigProfileAdded(Context, boolean)} was sent.
     * @param context Context
     */
    protected abstract void onConfigProfileAdded(Context context, boolean result);

    /**
     * Called when {@link EventsBroadcaster#broadcastConfigApnAdded(Context, boolean)} was sent.
     * @param context Context
     */
    protected abstract void onConfigApnAdded(Context context, boolean result);

    /**
     * Called when {@link EventsBroadcaster#broadcastConfigProfileMatched(Context, boolean)} was sent.
     * @param context Context
     */
    protected abstract void onConfigProfileMatched(Context context, boolean result);

    /**
     * Called when {@link EventsBroadcaster#broadcastConfigAuthenticated(Context, boolean)} was sent.
     * @param context Context
     */
    protected abstract void onConfigTriggerAuthenticated(Context context, boolean result);

    /**
     * Called when {@link EventsBroadcaster#broadcastConfigUrlVerified(Context, boolean)} was sent.
     * @param context Context
     */
    protected abstract void onConfigUrlVerified(Context context, boolean result);

    /**
     * Called when {@link EventsBroadcaster#broadcastSendingRequestStarted(Context)} was sent.
     * @param context Context
     */
    protected abstract void onSendingRequestStarted(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastSendingRequestCompleted(Context, boolean, int)}
     * was sent.
     * @param context Context
     * @param reason see {@link EventsBroadcaster#broadcastSendingRequestCompleted(Context, boolean, int)}
     */
    protected abstract void onSendingRequestCompleted(Context context, boolean result, int reason);

    /**
     * Called when {@link EventsBroadcaster#broadcastConnectionStarting(Context)} was sent.
     * @param context Context
     */
    protected abstract void onConnectionStarting(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastConnectionUploading(Context)} was sent.
     * @param context Context
     */
    protected abstract void onConnectionUploading(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastConnectionDownloading(Context)} was sent.
     * @param context Context
     */
    protected abstract void onConnectionDownloading(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastConnectionRetrying(Context, int)} was sent.
     * @param context Context
     */
    protected abstract void onConnectionRetrying(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastConnectionCompleted(Context)} was sent.
     * @param context Context
     */
    protected abstract void onConnectionCompleted(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastTriggerAccepted(Context, Profile)} was sent.
     * @param context Context
     */
    protected abstract void onTriggerAccepted(Context context, Profile profile);

    /**
     * Called when {@link EventsBroadcaster#broadcastSessionStarted(Context)} was sent.
     * @param context Context
     */
    protected abstract void onSessionStarted(Context context);

    /**
     * Called when {@link EventsBroadcaster#broadcastSessionCompleted(Context, boolean, int)} was sent.
     * @param context Context
     */
    protected abstract void onSessionCompleted(Context context, boolean result, int reason);

    /**
     * Called whe {@link EventsBroadcaster#broadcastApplicationDownloaded(Context, InstallAppInfo, boolean)}
     * was sent.
     * @param context Context
     * @param info application details
     */
    protected abstract void onApplicationDownloaded(Context context, InstallAppInfo info, boolean modeDebug);

    /**
     * Called when {@link EventsBroadcaster#broadcastShowNotification(Context, String, boolean, boolean)} was sent.
     * @param context Context
     * @param message body of the message
     * @param persistent whether given message should be persistent or not
     * @param beep if true, sound notification (and message, if persistent) should be used
     */
    protected abstract void onShowNotification(Context context, String message, boolean persistent, boolean beep);

    /**
     * Called when {@link EventsBroadcaster#broadcastMissingPermissions(Context, boolean)} was sent.
     * @param context Context
     * @param persistent if user could confirm that information or not.
     */
    protected abstract void onMissingPermissions(Context context, boolean persistent);

    /**
     * Called when {@link EventsBroadcaster#broadcastManagedAccountExpired(Context)} was sent.
     * @param context Context
     */
    protected abstract void onManagedAccountExpired(Context context);

    protected abstract void onAddManagedAccount(Context context, String token);
}

package com.welrerel.omadm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.db.InstallAppInfo;
import com.welrerel.omadm.db.Profile;

/**
 *  EventsBroadcaster is used to send broadcasts to EventsListener.
 */
public class EventsBroadcaster {

    private static final String TAG = EventsBroadcaster.class.getSimpleName();
    private static final String TAG_LOCAL = TAG+"_LOCAL";
    private static final String TAG_PUBLIC = TAG+"_PUBLIC";

    public static final String EVENT_CONFIG_PROFILE_ADDED = "com.welrerel.omadm.EVENT_CONFIG_PROFILE_ADDED_";
    public static final String EVENT_CONFIG_APN_ADDED = "com.welrerel.omadm.EVENT_CONFIG_APN_ADDED_";
    public static final String EVENT_CONFIG_TRIGGER_AUTHENTICATED = "com.welrerel.omadm.EVENT_CONFIG_TRIGGER_AUTHENTICATED_";
    public static final String EVENT_CONFIG_URL_VERIFIED = "com.welrerel.omadm.EVENT_CONFIG_URL_VERIFIED_";
    public static final String EVENT_CONFIG_PROFILE_MATCHED = "com.welrerel.omadm.EVENT_CONFIG_PROFILE_MATCHED_";

    public static final String EVENT_SENDING_REQUEST_COMPLETED = "com.welrerel.omadm.EVENT_SENDING_REQUEST_COMPLETED_";
    public static final String EVENT_SENDING_REQUEST_STARTED = "com.welrerel.omadm.EVENT_SENDING_REQUEST_STARTED_";

    public static final String EVENT_MISSING_PERMISSIONS = "com.welrerel.omadm.EVENT_MISSING_PERMISSIONS_";
    public static final String EVENT_CRASHREPORT_COMPLETED = "com.welrerel.omadm.EVENT_CRASHREPORT_COMPLETED_";
    public static final String EVENT_CRASHREPORT_STARTED = "com.welrerel.omadm.EVENT_CRASHREPORT_STARTED_";
    public static final String EVENT_CONNECTION_COMPLETED = "com.welrerel.omadm.EVENT_CONNECTION_COMPLETED_";
    public static final String EVENT_CONNECTION_DOWNLOADING = "com.welrerel.omadm.EVENT_CONNECTION_DOWNLOADING_";
    public static final String EVENT_CONNECTION_RETRYING = "com.welrerel.omadm.EVENT_CONNECTION_RETRYING_";
    public static final String EVENT_CONNECTION_STARTING = "com.welrerel.omadm.EVENT_CONNECTION_STARTING_";
    public static final String EVENT_CONNECTION_UPLOADING = "com.welrerel.omadm.EVENT_CONNECTION_UPLOADING_";

    public static final String EVENT_MANAGED_ACCNT_EXPIRED = "com.welrerel.omadm.EVENT_MANAGED_ACCNT_EXPIRED_";
    public static final String EVENT_ADD_MANAGED_ACCNT = "com.welrerel.omadm.EVENT_ADD_MANAGED_ACCNT_";

    public static final String EVENT_CREATE_WIFI_NOTIFICATION = "com.welrerel.omadm.EVENT_CREATE_WIFI_NOTIFICATION_";

    public static final String EVENT_GCM_REGISTRATION = "com.welrerel.omadm.EVENT_GCM_REGISTRATION_";
    public static final String EVENT_ACTIVATION_COMPLETED = "com.welrerel.omadm.EVENT_ACTIVATION_COMPLETED_";
    public static final String EVENT_ADMIN_PROVISIONING_COMPLETED = "com.welrerel.omadm.EVENT_ADMIN_PROVISIONING_COMPLETED_";
    public static final String EVENT_BOOTSTRAP_AUTHENTICATION = "com.welrerel.omadm.EVENT_BOOTSTRAP_AUTHENTICATION_";

    public static final String EVENT_TRIGGER_ACCEPTED = "com.welrerel.omadm.EVENT_TRIGGER_ACCEPTED_";
    public static final String EVENT_SESSION_STARTED = "com.welrerel.omadm.EVENT_SESSION_STARTED_";
    public static final String EVENT_SESSION_COMPLETED = "com.welrerel.omadm.EVENT_SESSION_COMPLETED_";
    public static final String EVENT_APPLICATION_DOWNLOADED = "com.welrerel.omadm.EVENT_APPLICATION_DOWNLOADED_";


    public static final String EVENT_SHOW_NOTIFICATION = "com.welrerel.omadm.EVENT_SHOW_NOTIFICATION_";

    public static final String EXTRA_PROFILE = "extra_profile";
    public static final String EXTRA_APPINFO = "extra_appinfo";
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_REASON = "extra_reason";
    public static final String EXTRA_COUNT = "extra_count";
    public static final String EXTRA_TOKEN = "extra_token";
    public static final String EXTRA_MESSAGE = "extra_message";
    public static final String EXTRA_PERSISTENT = "extra_persistent";
    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_BEEP = "extra_beep";
    public static final String EXTRA_ONGOING = "extra_ongoing";

    public final static int SESSION_REASON_BAD_CREDENTIALS = 6;
    public final static int SESSION_REASON_TIMEOUT = 4;
    public final static int SESSION_REASON_CRASH = 5;
    public final static int SESSION_CONNECTION_PROBLEM = 7;

    public final static int REQUEST_REASON_DEFAULT_APN = 3;
    public final static int REQUEST_REASON_MOBILE_DATA_OFF = 1;
    public final static int REQUEST_REASON_APN_PERMISSION = 2;
    public final static int REQUEST_REASON_MAX_RETRIES = 0;

    private EventsBroadcaster() {
    }

    /**
     * Notify all listeners that configuration profile was added to the database.
     * @param context Context
     * @param result success status
     */
    public static void broadcastConfigProfileAdded(Context context, boolean result) {
        sendInternalBroadcast(context, EVENT_CONFIG_PROFILE_ADDED, result);
    }

    /**
     * Notify all listeners that configuration APN was added to the database.
     * @param context Context
     * @param result success status
     */
    public static void broadcastConfigApnAdded(Context context, boolean result) {
        sendInternalBroadcast(context, EVENT_CONFIG_APN_ADDED, result);
    }

    /**
     * Notify all listeners that bootstrap was processed in current session.
     * @param context Context
     * @param result success status
     */
    public static void broadcastBootstrapAccepted(Context context, boolean result) {
        Intent intent = new Intent(EVENT_BOOTSTRAP_AUTHENTICATION);
        intent.putExtra(EXTRA_RESULT, result);
        sendInternalBroadcast(context, intent);
    }

    /**
     * Sends nothing.
     * @param context Context
     * @param result success status
     */
    public static void broadcastBootstrapSmsReceived(Context context, boolean result) {
    }

    /**
     * Notify all listeners that trigger authentication were performed
     * @param context Context
     * @param result success status
     */
    public static void broadcastConfigAuthenticated(Context context, boolean result) {
        sendInternalBroadcast(context, EVENT_CONFIG_TRIGGER_AUTHENTICATED, result);
    }

    /**
     * Notify all listeners that server URL was verified.
     * @param context Context
     * @param result success status
     */
    public static void broadcastConfigUrlVerified(Context context, boolean result) {
        sendInternalBroadcast(context, EVENT_CONFIG_URL_VERIFIED, result);
    }

    /**
     * Notify all listeners that matching profile was found in the database.
     * @param context Context
     * @param result success status
     */
    public static void broadcastConfigProfileMatched(Context context, boolean result) {
        sendInternalBroadcast(context, EVENT_CONFIG_PROFILE_MATCHED, result);
    }

    /**
     * Notify all listeners about sending request before OMA-DM session.
     * @param context Context
     */
    public static void broadcastSendingRequestStarted(Context context) {
        sendLocalBroadcast(context, EVENT_SENDING_REQUEST_STARTED);
    }

    /**
     * Notify all listeners that sending request was completed.
     * @param context Context.
     * @param result success status.
     * @param reason reason ID (including but not limited to pre-defined {@link #REQUEST_REASON_APN_PERMISSION},
     *               {@link #REQUEST_REASON_DEFAULT_APN}, {@link #REQUEST_REASON_MAX_RETRIES} and
     *               {@link #REQUEST_REASON_MOBILE_DATA_OFF}
     */
    public static void broadcastSendingRequestCompleted(Context context, boolean result, int reason) {
        Intent intent = new Intent(EVENT_SENDING_REQUEST_COMPLETED);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_REASON, reason);
        sendLocalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that connecting to OMA-DM server will start.
     * @param context Context
     */
    public static void broadcastConnectionStarting(Context context) {
        sendLocalBroadcast(context, EVENT_CONNECTION_STARTING);
    }

    /**
     * Notify all listeners that connection is in progress: uploading
     * @param context Context
     */
    public static void broadcastConnectionUploading(Context context) {
        sendLocalBroadcast(context, EVENT_CONNECTION_UPLOADING);
    }

    /**
     * Notify all listeners that connection is in progress: downloading
     * @param context Context
     */
    public static void broadcastConnectionDownloading(Context context) {
        sendLocalBroadcast(context, EVENT_CONNECTION_DOWNLOADING);
    }

    /**
     * Notify all listeners that connection was lost and re-trying is in progress.
     * @param context Context
     * @param counter number of the attempt.
     */
    public static void broadcastConnectionRetrying(Context context, int counter) {
        Intent intent = new Intent(EVENT_CONNECTION_RETRYING);
        intent.putExtra(EXTRA_COUNT, counter);
        sendLocalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that connection is completed.
     * @param context Context
     */
    public static void broadcastConnectionCompleted(Context context) {
        sendLocalBroadcast(context, EVENT_CONNECTION_COMPLETED);
    }

    /**
     * Notify all listeners that previous OMA-DM session is completed.
     * @param context Context
     * @param result success status
     * @param reason optional reason of the completion. May be one of {@link #SESSION_REASON_BAD_CREDENTIALS},
     *               {@link #SESSION_CONNECTION_PROBLEM}, {@link #SESSION_REASON_TIMEOUT} or {@link #SESSION_REASON_CRASH}
     */
    public static void broadcastSessionCompleted(Context context, boolean result, int reason) {
        Intent intent = new Intent(EVENT_SESSION_COMPLETED);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_REASON, reason);
        sendInternalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that new OMA-DM session was initialized.
     * @param context Context
     */
    public static void broadcastSessionStarted(Context context) {
        Intent intent = new Intent(EVENT_SESSION_STARTED);
        intent.putExtra(EXTRA_RESULT, true);
        sendInternalBroadcast(context, intent);

        // Update "first time running" flag
        SharedPreferences prefs =
                context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FirstSession", true);
        editor.apply();
    }

    /**
     * Notify all listeners that admin provisioning was completed.
     * @param context Context
     * @param result success status
     */
    public static void broadcastAdminProvisioned(Context context, boolean result) {
        Intent intent = new Intent(EVENT_ADMIN_PROVISIONING_COMPLETED);
        intent.putExtra(EXTRA_RESULT, result);
        sendInternalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that application was downloaded.
     * @param context Context
     * @param info details about application
     * @param ongoing value sent as {@link #EXTRA_ONGOING}
     */
    public static void broadcastApplicationDownloaded(Context context, InstallAppInfo info, boolean ongoing) {
        Intent intent = new Intent(EVENT_APPLICATION_DOWNLOADED);
        intent.putExtra(EXTRA_APPINFO, info);
        intent.putExtra(EXTRA_ONGOING, ongoing);
        sendInternalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that particular message should be shown to user.
     * @param context Context
     * @param message body of the message.
     * @param persistent boolean to indicate whether message should be persistent or not.
     * @param beep whether notifications and message should be accompanied by the sound.
     */
    public static void broadcastShowNotification(Context context, String message, boolean persistent, boolean beep) {
        Intent intent = new Intent(EVENT_SHOW_NOTIFICATION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_PERSISTENT,persistent);
        intent.putExtra(EXTRA_BEEP, beep);
        sendLocalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that missing runtime permissions were detected
     * @param context Context
     * @param persistent if true, user cannot dismiss given message
     */
    public static void broadcastMissingPermissions(Context context, boolean persistent) {
        Intent intent = new Intent(EVENT_MISSING_PERMISSIONS);
        intent.putExtra(EXTRA_PERSISTENT,persistent);
        sendInternalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that managed account expired.
     * @param context Context
     */
    public static void broadcastManagedAccountExpired(Context context) {
        Intent intent = new Intent(EVENT_MANAGED_ACCNT_EXPIRED);
        intent.putExtra(EXTRA_RESULT, true);
        sendInternalBroadcast(context, intent);
    }

    public static void broadcastAddManagedAccount(Context context, String token) {
        Intent intent = new Intent(EVENT_ADD_MANAGED_ACCNT);
        intent.putExtra(EXTRA_TOKEN, token);
        sendInternalBroadcast(context, intent);
    }

    /**
     * Notify all listeners that Firebase registration was processed.
     * @param context Context
     * @param result Success status
     */
    public static void broadcastFCMRegistration(Context context, boolean result) {
        Intent intent = new Intent(EVENT_GCM_REGISTRATION);
        intent.putExtra(EXTRA_RESULT, result);
        sendInternalBroadcast(context, intent);

        // Update registration status
        SharedPreferences prefs =
                context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FCMRegistrationSuccess", result);
        editor.apply();
    }

    /**
     * Notify all listeners that activation was completed.
     * @param context Context
     */
    public static void broadcastActivationCompleted(Context context) {
        Intent intent = new Intent(EVENT_ACTIVATION_COMPLETED);
        intent.putExtra(EXTRA_RESULT, true);
        sendInternalBroadcast(context, intent);

        // Update "activation completed" flag
        SharedPreferences prefs =
                context.getSharedPreferences("ActivationState", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ActivationCompleted", true);
        editor.apply();
    }

    /**
     * Notify all listeners that trigger has been accepted.
     * @param context Context
     * @param profile information about the profile used in current session
     */
    public static void broadcastTriggerAccepted(Context context, Profile profile) {
        Intent intent = new Intent(EVENT_TRIGGER_ACCEPTED);
        intent.putExtra(EXTRA_PROFILE, profile);
        sendInternalBroadcast(context, intent);
    }

    public static void broadcastCrashReportStarted(Context context) {
        sendLocalBroadcast(context, EVENT_CRASHREPORT_STARTED);
    }

    public static void broadcastCrashReportCompleted(Context context, boolean result) {
        sendLocalBroadcast(context, EVENT_CRASHREPORT_COMPLETED, result);
    }

    /**
     * Sends a global "create_wifi" broadcast carrying the given SSID.
     * @param context Context
     * @param ssid network name
     */
    public static void broadcastCreateWifiNotification(Context context, String ssid) {
        Logger2.log("SampleWifi", "broadcastCreateWifiNotification: " + EVENT_CREATE_WIFI_NOTIFICATION, context);
        Intent intent = new Intent("create_wifi");
        intent.putExtra("ssid", ssid);
        context.sendBroadcast(intent, context.getPackageName()+".permission.INTERNAL");
        Logger2.log("SampleWifi", "sent!", context);
    }


    private static void sendLocalBroadcast(Context context, Intent intent) {
        Logger2.d(TAG_LOCAL, "broadcasting: action="+intent.getAction(), context);
        intent.putExtra(EXTRA_SOURCE, context.getPackageName());
        // Deliver through the in-process broadcast manager
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Logger2.log("SampleWifi", "Sent local broadcast", context);
    }

    private static void sendLocalBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        sendLocalBroadcast(context, intent);
    }

    private static void sendLocalBroadcast(Context context, String action, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_RESULT, result);
        sendLocalBroadcast(context, intent);
    }

    private static void sendInternalBroadcast(Context context, Intent intent) {
        Logger2.d(TAG_PUBLIC, "broadcasting: action="+intent.getAction(), context);
        intent.putExtra(EXTRA_SOURCE, context.getPackageName());
        context.sendBroadcast(intent, context.getPackageName()+".permission.INTERNAL");
    }

    private static void sendInternalBroadcast(Context context, String action, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_SOURCE, context.getPackageName());
        intent.putExtra(EXTRA_SOURCE, context.getPackageName());
        sendInternalBroadcast(context, intent);
    }

    private static void sendPublicBroadcast2(Context context, Intent intent) {
        Logger2.d(TAG_PUBLIC, "broadcasting: action="+intent.getAction(), context);
        intent.putExtra(EXTRA_SOURCE, context.getPackageName());
        context.sendBroadcast(intent);
    }
}

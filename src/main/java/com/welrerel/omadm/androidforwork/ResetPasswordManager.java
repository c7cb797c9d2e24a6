/*
 * Keeps the reset-password token for this app's device admin. It makes random token bytes,
 * converts them to and from Base64 text, and keeps the text and a status code in a private
 * preferences file. It passes set, clear and reset requests to the platform DevicePolicyManager,
 * and posts an ongoing notification that opens TokenAuthActivity. The preferences, the token and
 * the status are the only state shared between calls, and every token operation needs API 26 or
 * higher.
 */
package com.welrerel.omadm.androidforwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.TokenAuthActivity;
import com.welrerel.omadm.omatree.Constants;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

@RequiresApi(api = Build.VERSION_CODES.O)
public class ResetPasswordManager {
    /**
     * Used both as the log tag and as the notification tag, so the activation notification can
     * only be cancelled with this tag and NOTIF_ACTIVATE_TOKEN.
     */
    public static final String TAG = "ResetPasswordManager";
    private static final String PREF_FILE = "pass_token";
    private static final String TOKEN_KEY = "token";
    private static final String TOKEN_STATUS = "TokenStatus";
    private static final int REQUEST_CONFIRM_CREDENTIAL = 1;
    private Context context;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private SharedPreferences preferences;

    public ResetPasswordManager(Context context) {
        this.context = context;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        try {
            preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        } catch (Exception e) {
            // If reading the preferences throws, preferences stays null and this log line is the
            // only record.
            Logger2.log(TAG, "Not allowed to get prefs at this point");
        }
        admin = new ComponentName(context, DeviceAdminReceiver.class);
    }

    /**
     * Status values kept under TOKEN_STATUS; getTokenStatus falls back to NO_ACTION when nothing
     * has been stored.
     */
    public interface TokenStatus {
        int NO_ACTION = 407;
        int REQUESTED = 212;
        int ACCEPTED = 200;
        int REJECTED = 401;
    }

    public boolean isResetPasswordTokenActive() {
        // Checks against the admin field built in the constructor, while the set, reset and clear
        // calls get their component from DeviceAdminReceiver.getComponentName.
        return dpm.isResetPasswordTokenActive(admin);
    }

    public void setToken(String token) {
        preferences.edit().putString(TOKEN_KEY, token).apply();
    }

    public boolean resetPasswordToken(byte[] token) {
        return dpm.setResetPasswordToken(DeviceAdminReceiver.getComponentName(context), token);
    }

    public boolean resetPasswordWithToken(String token, String password) {
        byte[] decodedToken = decodeToken(token);
        // Short-circuits to false without calling the platform when decoding gives null; the
        // trailing 0 passes no reset flags.
        return decodedToken != null && dpm.resetPasswordWithToken(DeviceAdminReceiver.getComponentName(context), password, decodedToken, 0);
    }

    public boolean removePasswordToken() {
        return dpm.clearResetPasswordToken(DeviceAdminReceiver.getComponentName(context));
    }

    /**
     * Takes Base64 text first and falls back to the raw UTF-8 bytes when the text is not valid
     * Base64. For example, "a!b" fails to decode because '!' is outside the alphabet, so the three
     * bytes of "a!b" are returned.
     */
    public byte[] decodeToken(String token) {
        byte[] decode;
        try {
            decode = Base64.getDecoder().decode(token);
        } catch (IllegalArgumentException e) {
            decode = token.getBytes(StandardCharsets.UTF_8);
        }
        return decode;
    }

    public String encodeToken(byte[] token) {
        // Inverse of decodeToken's Base64 path: the 32 bytes from generateRandomPasswordToken
        // become 44 characters, eleven 4-character groups ending in one '='.
        return Base64.getEncoder().encodeToString(token);
    }

    public byte[] generateRandomPasswordToken() {
        try {
            // Returns 32 seed bytes; if SHA1PRNG is not available, the stack trace is printed and
            // the method returns null.
            return SecureRandom.getInstance("SHA1PRNG").generateSeed(32);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getToken() {
        return preferences.getString(TOKEN_KEY, "");
    }

    public void setTokenStatus(int status) {
        preferences.edit().putInt(TOKEN_STATUS, status).apply();
    }

    public int getTokenStatus() {
        return preferences.getInt(TOKEN_STATUS, TokenStatus.NO_ACTION);
    }

    /**
     * The parameter shadows the context field, so the notification is built from the caller's
     * context.
     */
    public void activatePasswordToken(Context context) {
        //Creates and shows notification
        Logger2.logWithContext("AlexLOCK", "Gonna make notif", context);

        Intent tokenActivateIntent = new Intent(context, TokenAuthActivity.class);
        // Request code 0 with FLAG_IMMUTABLE means the intent cannot be changed by the component
        // that fires it.
        PendingIntent tokenPendingIntent = PendingIntent.getActivity(context, 0,
                tokenActivateIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        notifBuilder.setContentTitle(context.getString(R.string.notif_activtoken_title));
        notifBuilder.setTicker(context.getString(R.string.notif_activtoken_ticker));
        notifBuilder.setContentText(context.getString(R.string.notif_activtoken_message));
        notifBuilder.setContentIntent(tokenPendingIntent);
        notifBuilder.setWhen(System.currentTimeMillis());
        // Together with setOngoing(true), this keeps the notification showing after it is tapped
        // until the app cancels it by tag and id.
        notifBuilder.setAutoCancel(false);
        notifBuilder.setDefaults(Notification.DEFAULT_ALL);
        notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notif_activtoken_message)));
        // Priority and defaults only apply before Android 8; from 8 on, the importance of the
        // channel_default_id channel decides.
        notifBuilder.setPriority(Notification.PRIORITY_MAX);
        notifBuilder.setOngoing(true);
        notifBuilder.setSmallIcon(R.drawable.icon);

        notification = notifBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(TAG, Constants.NotificationIds.NOTIF_ACTIVATE_TOKEN, notification);
        Logger2.logWithContext("AlexLOCK", "SHOWED NOTIF", context);

    }

}

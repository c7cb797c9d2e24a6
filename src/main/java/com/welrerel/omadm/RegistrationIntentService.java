package com.welrerel.omadm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.quavarel.util.Logger2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.localization.ConnectivityConfigs;
import com.welrerel.omadm.localization.Localization;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the current FCM token and, only when it differs from the stored one or the server has
 * not taken it yet, saves it, posts it
 * to the server, subscribes to topics, broadcasts "registration_complete" and the FCM result and
 * hands the token back through an optional Messenger.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = RegistrationIntentService.class.getSimpleName();
    private static final String[] TOPICS = {"global"};
    private Context context;

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Posts the token to the activation server, up to retries_max attempts, and returns whether
     * the server took it. Returns false without sending when the token is null or empty, the app
     * is not activated, the MSISDN is blank, or no profile is installed.
     */
    public static boolean sendRegistrationToServer(Context context, String token) {
        if (token == null || token.length() == 0) {
            Logger2.d(TAG, "sendRegistrationToServer: Failed to Send FCM Registration ID, Token is empty", context);
            return false;
        }

        ActivationPreferences activationPreferences = new ActivationPreferences(context);
        if (!activationPreferences.getAppActivationStatus() || activationPreferences.getMsisdn().equals("")) {
            Logger2.d(TAG, "sendRegistrationToServer: Failed to Send GCM Registration ID, Not activated", context);
            return false;
        }

        Profile profile = ActivationUtils.getProfileInstalled(context);

        if (profile == null) {
            Logger2.d(TAG, "sendRegistrationToServer: Failed to Send GCM Registration ID, Not profile", context);
            return false;
        }

        int retries = context.getResources().getInteger(R.integer.retries_max);
        String clientId = profile.client_username;
        String clientPassword = profile.client_password;
        Localization.updateLocale(context);
        // the activation service's page, as NetworkOperations builds it
        String defActivationUrl = new ActivationPreferences(context).getWPActivationUrl() + "/activate.php";
        // A configurable connectivity setup overrides this URL, and the action query is
        // appended to whichever one is chosen.
        String activationUrl = ConnectivityConfigs.isConfigurable(context) ? new ConnectivityConfigs(context).msisdn_activation_url : defActivationUrl;
        String url = activationUrl + "?action=update_fcm_id";
        String userAgent = System.getProperty("http.agent");
        int connectTimeout = context.getResources().getInteger(R.integer.timeout_connect);
        // The read timeout is twice the configured value; for example, a resource of 15000 gives
        // 30000 ms.
        int readTimeout = context.getResources().getInteger(R.integer.timeout_read) * 2;

        // Stays true until the server answers with a body of exactly "200" or "404". Any other
        // body, or an exception, leads to another attempt while retries remain.
        boolean flag = true;

        for (int count = 0; count < retries && flag; count++) {
            Logger2.d(TAG, "sendRegistrationToServer: Sending FCM Registration ID trial: " + count, context);
            HttpsURLConnection con = null;
            BufferedReader in = null;
            try {
                URL obj = new URL(url);

                con = (HttpsURLConnection) obj.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", userAgent);
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                con.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                // writeBytes keeps only the low byte of each char; the username, password and
                // token are URL-encoded, so only ASCII is written.
                wr.writeBytes("client_username=" + URLEncoder.encode(clientId, "UTF-8") + "&" + "client_password=" + URLEncoder.encode(clientPassword, "UTF-8") + "&" + "fcm_id=" + URLEncoder.encode(token, "UTF-8"));
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                Logger2.d(TAG, "sendRegistrationToServer: Response Code: " + responseCode, context);
                in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                String responseString = response.toString();
                Logger2.d(TAG, "httpData: " + responseString, context);

                // Success is decided by the response body, not the HTTP status. A body of "404"
                // also ends the retries.
                if (!responseString.equals("") && (responseString.equals("200") || responseString.equals("404"))) {
                    flag = false;
                }
            } catch (Exception ex) {
                // A 4xx or 5xx status makes getInputStream throw, so those responses end up here
                // and are retried like network errors.
                ex.printStackTrace();
                flag = true;
                Logger2.d(TAG, "sendRegistrationToServer: Network failed", context);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            Logger2.d(TAG, "sendRegistrationToServer: FCM Registration ID sent: " + !flag, context);
        }
        return !flag;
    }

    /**
     * Subscribe to any GCM/FCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM/FCM token
     */
    private void subscribeTopics(String token) throws IOException {
        // The returned subscription Task is not awaited, so a failed subscription does not throw
        // here.
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras may be null; the Messenger reply is sent only when extras are present.
        Bundle b = intent.getExtras();
        context = this;
        PreferenceManager.getDefaultSharedPreferences(this);

        getString(R.string.gcm_sender_id);
        RegistrationIntentService registrationIntentService = this;
        // The token arrives asynchronously, possibly after this method has returned. The completion
        // listener runs on the thread that completes the task, off the main thread, since it posts
        // the token to the server; the other listeners run on the main thread.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(Runnable::run,
                new OnCompleteListener<String>() {

                    @Override
                    public void onComplete(@NonNull final Task<String> task) {

                        Logger2.f(TAG, "onComplete", context);

                        // A failed task has no result; failures are reported by the failure listener.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        SharedPreferences sharedPreferencesNew = PreferenceManager.getDefaultSharedPreferences(context);
                        Logger2.f(TAG, "Token is: " + token, context);
                        // Only a changed token, or one the server has not taken yet, is stored
                        // and propagated. Otherwise this just sets FCMTokenChanged to false.
                        if (!token.equals(sharedPreferencesNew.getString("Token", ""))
                                || !sharedPreferencesNew.getBoolean("sent_token_to_server", false)) {

                            Logger2.f(TAG, "Token is changed", context);
                            Logger2.f(TAG, "Token is: " + token, context);
                            Logger2.f(TAG, "Token that was saved: " + sharedPreferencesNew.getString("Token", ""), context);

                            // The token is kept under both "Token" and "token", plus SavedToken;
                            // each write is applied separately.
                            sharedPreferencesNew.edit().putString("Token", token).apply();
                            sharedPreferencesNew.edit().putBoolean("SavedToken", true).apply();
                            sharedPreferencesNew.edit().putString("token", token).apply();

                            // Any exception while subscribing or notifying resets
                            // sent_token_to_server to false, even after it was set true above.
                            try {
                                boolean sent = sendRegistrationToServer(context, token);
                                RegistrationIntentService.this.subscribeTopics(token);
                                // Record whether the server took the token.
                                sharedPreferencesNew.edit().putBoolean("sent_token_to_server", sent).apply();

                                // Notify listeners that registration has completed.
                                Intent registrationComplete = new Intent("registration_complete");
                                LocalBroadcastManager.getInstance(registrationIntentService).sendBroadcast(registrationComplete);
                                EventsBroadcaster.broadcastFCMRegistration(context, true);

                                if (b != null) {

                                    // Without a "messenger" extra this is null and send throws,
                                    // which the outer catch turns into sent_token_to_server false.
                                    Messenger messenger = (Messenger) b.get("messenger");
                                    Message msg = Message.obtain();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", token);
                                    msg.setData(bundle);
                                    try {
                                        messenger.send(msg);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        Logger2.f(TAG, "Failed to send message!", context);
                                    }
                                }

                            } catch (Exception e) {
                                Logger2.f(TAG, "Failed to complete token refresh" + e.getMessage(), context);
                                sharedPreferencesNew.edit().putBoolean("sent_token_to_server", false).apply();

                            }

                        } else {
                            sharedPreferencesNew.edit().putBoolean("FCMTokenChanged", false).apply();
                        }
                    }
                }
        ).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String result) {
                Logger2.f(TAG, "onSuccess", context);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger2.f(TAG, "onFailure", context);
                EventsBroadcaster.broadcastFCMRegistration(context, false);
            }
        });
    }


}

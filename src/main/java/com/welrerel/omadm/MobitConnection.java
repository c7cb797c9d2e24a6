/*
 * Sends SyncML device-management messages over HTTPS POST, optionally zlib-compressed, and returns
 * the server's reply text. The public sendRequest calls itself with a growing retry count until a
 * non-empty reply arrives; it throws once the session time, counted from construction, or the
 * retry cap is passed. After enough failed retries with no mobile or high-priority mobile
 * connection, it may install a bootstrap APN for a known operator and request the high-priority
 * route. The open connection is kept in a field shared with close, and progress events are
 * broadcast.
 */
package com.welrerel.omadm;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.quavarel.device.functions.APN;
import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.NetworkUtils;
import com.android.quavarel.util.SleepUtils;
import com.welrerel.omadm.exceptions.SessionException;
import com.welrerel.omadm.exceptions.SessionMaxRetriesExceeded;
import com.welrerel.omadm.exceptions.SessionTimedOutException;
import com.welrerel.omadm.smsparsers.BootStrapApn;
import com.welrerel.omadm.util.Zlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

public class MobitConnection {
    private static final String TAG = MobitConnection.class.getSimpleName();
    private static final String TAG_UPLOAD = TAG + ".UPLOAD";
    private static final String TAG_DOWNLOAD = TAG + ".DOWNLOAD";
    private HttpsURLConnection conn;
    private Context context;
    /**
     * Keys are whatever precedes '#' in each resource entry and are looked up later as mcc + "," +
     * mnc; values are the APN names allowed for that key.
     */
    private HashMap<String, HashSet<String>> operators;

    private final long RETRIES_MAX;
    private final long RETRIES_THRESHOLD;
    private final long TIMEOUT_SESSION;
    private final int TIMEOUT_CONNECT;
    private final int TIMEOUT_READ;
    private final long WAIT_RETRY;
    private final long WAIT_APN;
    private final boolean COMPRESS_DATA;

    /**
     * Set once at construction, so the session timeout covers every retry made through this
     * object, not just one call.
     */
    private long start_session_time;

    public MobitConnection(Context context) {
        this.context = context;
        operators = new HashMap<String, HashSet<String>>();

        start_session_time = System.currentTimeMillis();

        // read valid operators for apn personalization
        for (String cur : context.getResources().getStringArray(R.array.operators)) {
            Logger2.debug(TAG, "cur: " + cur, context);
            Logger2.debug(TAG, "length: " + cur.split("#").length, context);
            // Each entry is split on '#': the part before it is the key and the part after is a
            // comma-separated APN list, e.g. "111,22#a,b" gives key "111,22" with {a, b}. An entry
            // without '#' throws at [1], and a repeated key replaces the earlier set.
            String imsi = cur.split("#")[0];
            Logger2.debug(TAG, "imsi: " + imsi, context);
            String apns[] = cur.split("#")[1].split(",");
            HashSet<String> valid_apns = new HashSet<String>();
            Collections.addAll(valid_apns, apns);
            operators.put(imsi, valid_apns);
        }
        Logger2.debug(TAG, "OPERATORS: " + operators, context);

        Resources r = context.getResources();
        // The connect and read timeouts go to HttpsURLConnection in milliseconds, and the session
        // timeout is compared with a System.currentTimeMillis difference, also in milliseconds.
        RETRIES_MAX = r.getInteger(R.integer.retries_max);
        RETRIES_THRESHOLD = r.getInteger(R.integer.retries_threshold);
        TIMEOUT_SESSION = r.getInteger(R.integer.timeout_session);
        TIMEOUT_CONNECT = r.getInteger(R.integer.timeout_connect);
        TIMEOUT_READ = r.getInteger(R.integer.timeout_read);
        WAIT_RETRY = r.getInteger(R.integer.wait_retry);
        WAIT_APN = r.getInteger(R.integer.wait_apn);
        COMPRESS_DATA = r.getBoolean(R.bool.compress_data);
    }


    private void advancedConnection(HashSet<String> valid_apns, BootStrapApn bs) throws SecurityException {
        APN apn = new APN(context);
        APN.Carrier preferred_apn;
        Long preferred_apn_id;
        String apn_entry;

        {   // check whether the preferred apn is one of the valid apns

            preferred_apn = apn.getPreferredApn();
            // With no preferred APN both the id and the entry stay null, and the test below treats
            // that as not valid.
            preferred_apn_id = (preferred_apn == null) ? null : Long.valueOf(preferred_apn.getValue("_id"));
            apn_entry = (preferred_apn == null) ? null : preferred_apn.getValue("apn");

            Logger2.debug(TAG, "********", context);
            Logger2.debug(TAG, "Preferred APN = " + preferred_apn, context);
            Logger2.debug(TAG, "Valid APNs = " + valid_apns, context);
            Logger2.debug(TAG, "apn_entry = " + apn_entry, context);
            Logger2.debug(TAG, "preferred_apn_id == " + preferred_apn_id, context);
            Logger2.debug(TAG, "!valid_apns.contains(apn_entry) = " + !valid_apns.contains(apn_entry), context);

            // Computed only for logging; the same test is repeated below.
            boolean nateeje = (preferred_apn_id == null || !valid_apns.contains(apn_entry));

            Logger2.log(TAG, "NATEEJE: " + nateeje);

            Logger2.debug(TAG, "********", context);
        }
        if (preferred_apn_id == null || !valid_apns.contains(apn_entry)) {
            Logger2.debug(TAG, "AKAL", context);
            // preferred apn is null or not among the valid apns:
            // install the bootstrap apn and make it the preferred one

            Long new_id = installApn(bs);
            boolean success = false;
            try {
                success = apn.setPreferredApn(new_id);
            } catch (Exception e) {
                Logger2.logException(e);
            }
            // On failure the hipri step is skipped and a failed-request event is broadcast, but
            // the caller still goes on to retry.
            if (!success) {
                Logger2.debug(TAG, "could not change default apn", context);
                EventsBroadcaster.broadcastSendingRequestCompleted(context, false, EventsBroadcaster.REQUEST_REASON_DEFAULT_APN);
                return;
            }
            // Gives the system WAIT_APN to switch to the new APN before hipri is requested.
            SleepUtils.sleepLoop(WAIT_APN);
        } else {
            Logger2.debug(TAG, "MA AKAL", context);
        }

        {   // force hipri
            Logger2.debug(TAG, "Forcing hipri ...", context);
            // The result is only logged; the next retry of the request shows whether the route
            // works.
            boolean success = NetworkUtils.isUsable(context, bs.hipri_address, false);
            Logger2.debug(TAG, "Hipri result: " + success, context);
        }
    }


    private Long installApn(BootStrapApn bs) throws SecurityException {
        // get the "assigned" reference to the apn we just installed in the
        // provider (so next time we can check if the bootstrap is modified)
        try {
            APN apn = new APN(context);


            Logger2.debug(TAG, "=== installApn ===", context);
            Logger2.debug(TAG, "" + bs.apn, context);
            Logger2.debug(TAG, "==================", context);


            // The bootstrap keeps the _id of the row it was last stored as; without an id nothing
            // is looked up, so the comparison below fails.
            String sid = bs.apn.getValue("_id");
            Long id = (sid == null) ? null : Long.parseLong(sid);

            APN.Carrier cached_apn = (id == null) ? null : apn.get(id);

            Logger2.debug(TAG, "=== cached_apn ===", context);
            Logger2.debug(TAG, "" + cached_apn, context);
            Logger2.debug(TAG, "==================", context);


            // True only when the stored row still equals the bootstrap, in which case that row is
            // reused instead of adding another.
            boolean matched = bs.apn.equals(cached_apn);

            Logger2.debug(TAG, "MATCHED: " + matched, context);

            if (matched) {
                Logger2.debug(TAG, "BootStrapApn matches the APN in DB: " + matched, context);
                return id;
            } else {    // apn absent or mismatch: install/update apn
                Logger2.debug(TAG, "mismatched -> installing a new apn in db", context);
                bs.apn.setTypes("default", "hipri");
                // _id is removed so the provider assigns a fresh one on insert.
                bs.apn.remove("_id");
                Long added_id = apn.add(bs.apn);

                Logger2.debug(TAG, "ADDED_ID: " + added_id, context);

                //sync bootstrap with apn
                bs.apn = apn.get(added_id);
                bs.save(context);
                return added_id;
            }

        } catch (Exception e) {
            Logger2.logException(e);
            // SecurityException is rethrown so sendRequest can report a permission failure; any
            // other error yields null.
            if (e instanceof SecurityException) {
                throw (SecurityException) e;
            }
        }
        return null;
    }


    private String sendRequest(String url_string, String message)
            throws IOException {
        EventsBroadcaster.broadcastConnectionUploading(context);
        String user_agent = System.getProperty("http.agent");

        URL url = new URL(url_string);
        // Only one connection is held: the previous one is dropped before the new one takes its
        // place in the field close uses.
        if (conn != null) conn.disconnect();
        conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", user_agent);

        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_READ);

        OutputStream out;
        // Both branches send UTF-8 bytes; the compressed one deflates them and labels the body
        // with the zlib content type.
        if (COMPRESS_DATA) {
            conn.setRequestProperty("Content-Type", "application/vnd.syncml.dm+xml+zlib");
            byte[] uncompressed = message.getBytes("UTF-8");
            byte[] compressed = Zlib.deflate(uncompressed);

            out = conn.getOutputStream();
            out.write(compressed);
            out.close();

        } else {
            conn.setRequestProperty("Content-Type", "application/vnd.syncml.dm+xml");
            byte[] uncompressed = message.getBytes("UTF-8");

            out = conn.getOutputStream();
            out.write(uncompressed);
            out.close();
        }


        Logger2.verbose(TAG, "Connecting to " + url_string, context);
        Logger2.debug(TAG, "connecting!", context);
        EventsBroadcaster.broadcastConnectionStarting(context);

        Logger2.debug(TAG, "message to send:", context);
        Logger2.debug(TAG_UPLOAD, "Data size: " + message.length(), context);
        for (String line : message.split("\n")) {
            Logger2.debug(TAG_UPLOAD, line.trim(), context);
        }

        Logger2.debug(TAG, "reading reply ...", context);

        // Reading the status code finishes the exchange after the body is written. getInputStream
        // then throws IOException for HTTP error statuses, which makes trySendRequest return null.
        conn.getResponseCode();

        EventsBroadcaster.broadcastConnectionDownloading(context);

        InputStream stream = conn.getInputStream();

        String response = "";

        // Read errors are only logged, so a failed read returns an empty or partial string rather
        // than null; the caller retries on empty but does not count it as a connection failure.
        try {
            if (!COMPRESS_DATA) {

                Logger2.debug(TAG_DOWNLOAD, "Reading raw data", context);

                BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so each line gets its break back.
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                } finally {
                    br.close();
                }

                response = sb.toString();

            } else {

                Logger2.debug(TAG_DOWNLOAD, "Reading compressed data", context);

                response = Zlib.inflate(stream);
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }

        // The reply is logged in pieces split on runs of two or more spaces.
        for (String line : response.split("  +")) {
            Logger2.debug(TAG_DOWNLOAD, line.trim(), context);
        }

        Logger2.debug(TAG, "reply read!", context);
        return response;
    }


    /**
     * Turns every exception from the exchange, including a malformed URL, into null.
     */
    private String trySendRequest(String url, String message) {
        String reply = null;
        try {
            reply = sendRequest(url, message);
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return reply;
    }


    public void close() {
        Logger2.debug(TAG, "shutting down the connection...", context);
        // conn is set only by sendRequest, so there is none to close when no request reached
        // openConnection.
        if (conn != null) conn.disconnect();
    }


    // NOTE: apn == null means that we do not check connections in the sendRequest() call
    //			there is no hipri to force and no apn to install in this case
    public String sendRequest(String url, String msg, BootStrapApn apn, int retry)
            throws SessionException {
        Logger2.info(TAG + ".ERR", "start_session_time: " + start_session_time, context);
        Logger2.info(TAG + ".ERR", "System.currentTimeMillis(): " + System.currentTimeMillis(), context);
        // The duration counts from construction, so a later call on an old object may time out at
        // once.
        long session_duration = System.currentTimeMillis() - start_session_time;
        boolean session_timedout = (session_duration > TIMEOUT_SESSION);

        boolean bootstrap_apn_present = apn != null;
        boolean mobile_connected = NetworkUtils.isNetworkInState(context,
                ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        boolean hipri_connected = NetworkUtils.isNetworkInState(context,
                ConnectivityManager.TYPE_MOBILE_HIPRI, NetworkInfo.State.CONNECTED);
        // Strictly greater: with a threshold of 2, retries 3 and up qualify.
        boolean threshold_exceeded = retry > RETRIES_THRESHOLD;

        Logger2.debug(TAG, "========[ NEW CONNECTION ATTEMPT ]==========", context);
        Logger2.debug(TAG, "session_timedout: " + session_timedout + ", session_duration: " + session_duration, context);
        Logger2.debug(TAG, "bootstrap_apn_present: " + bootstrap_apn_present, context);
        Logger2.debug(TAG, "mobile_connected: " + mobile_connected, context);
        Logger2.debug(TAG, "hipri_connected: " + hipri_connected, context);
        Logger2.debug(TAG, "threshold_exceeded: " + threshold_exceeded, context);

        // check retry/timeout conditions
        if (session_timedout) {
            // Both limits are checked before sending. E.g. with RETRIES_MAX 3 and a start at retry
            // 0, sends happen at 0, 1, 2 and 3 and the call with 4 throws, unless the session time
            // runs out first.
            throw new SessionTimedOutException();
        } else if (retry > RETRIES_MAX) {
            throw new SessionMaxRetriesExceeded();
        }

        Logger2.info("Base URL", "Base url is: " + url, context);
        String reply = trySendRequest(url, msg);
        boolean connection_failed = (reply == null);

        Logger2.debug(TAG, "connection_failed: " + connection_failed, context);

        // Only a null reply, meaning an exception during the exchange, counts as failure here; an
        // empty reply skips this block and is simply retried.
        if (connection_failed
                && bootstrap_apn_present
                && threshold_exceeded
                && !mobile_connected
                && !hipri_connected) {

            // Any nonzero setting counts as enabled.
            boolean mobile_data_enabled = NetworkUtils.getMobileDataSetting
                    (context, -1) != 0;

            Logger2.debug(TAG, "mobile_data_enabled: " + mobile_data_enabled, context);

            if (!mobile_data_enabled) {
                Logger2.debug(TAG, "cannot force hipri: mobile data is off!", context);
                EventsBroadcaster.broadcastSendingRequestCompleted(context, false, EventsBroadcaster.REQUEST_REASON_MOBILE_DATA_OFF);
                return null;
            }

            // (!) trying an advanced connection:
            // installs the bootstrap apn if needed and forces hipri

            PhoneInfo phoneInfo = new PhoneInfo(context);
            String mnc_mcc = phoneInfo.getMcc() + "," + phoneInfo.getMnc();

            // Operators missing from the table get no APN change, and the request is just retried.
            if (operators.containsKey(mnc_mcc)) {
                HashSet<String> valid_apns = operators.get(mnc_mcc);
                try {
                    advancedConnection(valid_apns, apn);
                } catch (SecurityException e) {
                    Logger2.debug(TAG, "Apn permission failure!", context);
                    EventsBroadcaster.broadcastSendingRequestCompleted(context, false, EventsBroadcaster.REQUEST_REASON_APN_PERMISSION);
                    return null;
                }
            }
        }

        if (reply == null || reply.length() == 0) {
            Logger2.debug(TAG, "retrying to connect: " + retry, context);

            EventsBroadcaster.broadcastConnectionRetrying(context, retry);
            SleepUtils.sleepLoop(WAIT_RETRY);

            // Each retry is a nested call, so stack depth grows with the retry count up to
            // RETRIES_MAX, and the first caller receives the innermost call's reply or exception.
            reply = sendRequest(url, msg, apn, retry + 1);

        } else {
            // we got it!
            EventsBroadcaster.broadcastSendingRequestCompleted(context, true, -1);
        }

        return reply;
    }
}

package com.welrerel.omadm.activation;

import android.content.Context;
import android.os.Build;

import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.BaseEnterpriseInfo;
import com.welrerel.omadm.R;
import com.welrerel.omadm.security.UserPermission;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends GET requests to the activation endpoint, with msisdn, activation code and IMEI read once
 * in the constructor. Every String result is either a non-empty response body or "402", so "402"
 * stands for a request failure, an empty body, or a server that replied "402".
 */
public class NetworkOperations {
    private static final String TAG = NetworkOperations.class.getSimpleName();
    private final String MSISDN_ACTIVATION_URL;
    private String msisdn;
    private String code;
    private Context context;
    private int TIMEOUT_CONNECT = 0;
    private int TIMEOUT_READ = 0;
    private String USER_AGENT;
    private String IMEI;

    public NetworkOperations(Context context) {
        this.context = context;
        ActivationPreferences preferences = new ActivationPreferences(context);
        MSISDN_ACTIVATION_URL = preferences.getWPActivationUrl() + "/activate.php";
        TIMEOUT_CONNECT = context.getResources().getInteger(R.integer.timeout_connect);
        // The read timeout is double the resource value, so a resource of 15000 gives 30000 ms.
        // The connect timeout uses its resource value unchanged.
        TIMEOUT_READ = 2 * context.getResources().getInteger(R.integer.timeout_read);
        USER_AGENT = System.getProperty("http.agent");
        Logger2.logErrorToFile(TAG, "msisdn_activation_url: " + MSISDN_ACTIVATION_URL, context);

        PhoneInfo info = new PhoneInfo(context);
        try {
            IMEI = info.getImei();
        } catch (Exception e) {
            Logger2.writeErrorToFile("Exception caught", "Message: " +e.getMessage() + " Caused: "+ (e.getCause()!=null?e.getCause().toString():"Cause is null"), context);

            // If the IMEI cannot be read, the imei parameter is still sent, carrying "ANDROID10+"
            // on API 29 and above or "FAILED" below it.
            IMEI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? "ANDROID10+" : "FAILED";
        }
        // These values are captured once, so later changes to the preferences reach only instances
        // created afterwards.
        msisdn = preferences.getMsisdn();
        code = preferences.getActivationCode();
        // the activation code is kept out of the log
        Logger2.logErrorToFile(TAG, "Processing network requests with MSISDN: " + msisdn, context);
    }

    private String getSamsungLicenseKeyHttps() {
        return getResponseHttps("license");
    }

    /**
     * The body must be a plain integer. A non-numeric body throws NumberFormatException to the
     * caller, and a failed request parses as 402.
     */
    public int activateMsisdnHttps() {
        String resp = getResponseHttps("verify");
        return Integer.parseInt(resp);

    }

    /**
     * Returns 402 when the key request failed or activation threw, 200 on success, 512 when the
     * stored status is -1, and any other stored status as is.
     */
    public int enableSamsungLicenseManagement(ActivationPreferences preferences) {

        String ls = getSamsungLicenseKeyHttps();
        if (ls.equals("402")) {
            return 402;
        }

        if (ls.length() > 0) {
            try {

                ActivationUtils.activateSamsungLicense(context, ls);
                Logger2.logErrorToFile(TAG, "ELM: Status Received", context);
                // The outcome is read back from preferences after the activation call, not taken
                // from its return value.
                int status = preferences.getSamsungLicenseStatus();

                if (status == 200) {
                    // Runtime permissions are granted only when the status is 200 and
                    // UserPermission.usesRuntimePermissions() is true.
                    if (UserPermission.usesRuntimePermissions()) {
                        BaseEnterpriseInfo.getInstance(context).grantRuntimePermissions(context.getPackageName());
                        Logger2.logErrorToFile(TAG, "Samsung: All Runtime Permissions are Granted", context);
                    }
                    return status;
                } else if (status == -1) {
                    return 512;
                }
                Logger2.logErrorToFile(TAG, "ELM FAIL ERROR: " + status, context);
                return status;
            } catch (Exception e) {
                Logger2.printTrace(e);
                return 402;
            }

        }
        return 0;

    }

    /**
     * Both 404 and 201 map to 200, and 404 also stores the device as not safe. Anything else,
     * including the 402 failure marker, returns 402. A non-numeric body throws.
     */
    public int getIfSamsungSafeHttps() {
        String resp = getResponseHttps("whitelist");
        int status = Integer.parseInt(resp);
        Logger2.logFmWp("Device is: " + status);
        if (status == 404) {
            Logger2.writeErrorToFile(TAG, "Device is a SAMSUNG EXCEPTION, ELM to be omitted!", context);
            ActivationPreferences preferences = new ActivationPreferences(context);
            preferences.setSamsungSafeStatus(false);
            return 200;
        } else if (status == 201) {
            return 200;
        }

        return 402;
    }

    public String getManagedAccountTokenHttps() {
        return getResponseHttps("get_android_for_work_activation_token");
    }

    /**
     * Never returns null or "". An exception or an empty body returns "402". Body lines are
     * concatenated without separators, so "1" and "2" on two lines become "12".
     */
    public String getResponseHttps(String action) {
        String url = MSISDN_ACTIVATION_URL + "?msisdn=" + msisdn +
                "&activation_code=" + code + "&imei=" + IMEI + "&action=" + action;
        // the activation code is masked in the logged url
        Logger2.writeError(TAG, "getResponseHttps Url: " + MSISDN_ACTIVATION_URL + "?msisdn=" + msisdn +
                "&activation_code=***&imei=" + IMEI + "&action=" + action);
        URL obj = null;
        try {
            obj = new URL(url);

            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setReadTimeout(TIMEOUT_READ);

            // The status code is only logged. For error statuses getInputStream throws, which ends
            // in the catch and returns "402".
            int responseCode = con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String resp = response.toString();
            Logger2.logErrorToFile(TAG, "getResponseHttps: Resp Code: " + responseCode, context);
            Logger2.logErrorToFile(TAG, "getResponseHttps: Resp: " + resp, context);

            if (!resp.equals("")) {
                return resp;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logErrorToFile(TAG, "getResponseHttps: Network failed", context);
            Logger2.printTrace(e);
        }
        return "402";
    }

    /**
     * data must not be null and is appended as it stands, so it has to be ready-made key=value
     * pairs joined by '&'. When data is non-empty, the activation code is left out of the URL.
     * When data is empty, the call goes through getResponseHttps, which sends the code.
     */
    public String getResponseHttpsWithData(String action, String data) {
        if (data.equals("")) {
            return getResponseHttps(action);
        }

        String urlCommunication = MSISDN_ACTIVATION_URL + "?msisdn=" + msisdn +
                "&imei=" + IMEI + "&action=" + action + "&" + data;
        Logger2.logErrorToFile(TAG, "getResponseHttpsWithData Url: " + urlCommunication, context);
        URL obj;

        try {
            obj = new URL(urlCommunication);

            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", USER_AGENT);
            con.setConnectTimeout(TIMEOUT_CONNECT);
            con.setReadTimeout(TIMEOUT_READ);

            int responseCode = con.getResponseCode();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String resp = response.toString();
            Logger2.logErrorToFile(TAG, "getResponseHttpsWithData: Resp Code: " + responseCode, context);
            Logger2.logErrorToFile(TAG, "getResponseHttpsWithData: Resp: " + resp, context);

            if (!resp.equals("")) {
                return resp;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logErrorToFile(TAG, "getResponseHttpsWithData: Network failed", context);
            Logger2.printTrace(e);
        }
        return "402";
    }

    /**
     * Builds the same URL that getResponseHttps requests, but sends nothing.
     */
    public String getResponseURL(String action) {
        return MSISDN_ACTIVATION_URL + "?msisdn=" + msisdn +
                "&activation_code=" + code + "&imei=" + IMEI + "&action=" + action;
    }

    /**
     * Same parsing rule as activateMsisdnHttps: a failure gives 402, and a non-numeric body
     * throws.
     */
    public int isManagedHttps( ) {
        String resp = getResponseHttps("check_android_for_work_status");
        return Integer.parseInt(resp);
    }
}

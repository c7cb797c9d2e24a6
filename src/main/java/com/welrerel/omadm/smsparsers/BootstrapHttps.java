/*
 * Runs HTTPS activation: getBootstrap asks activate.php for a bootstrap using an MSISDN and an
 * activation code, Base64-decodes the reply and passes the bytes to BootstrapParser3. When the
 * bytes form a valid activation message, processBootsrap checks the profile's server URL, stores
 * the profile in ProfileDB in place of any with the same server username, and broadcasts each
 * step's result through EventsBroadcaster. getBootstrap is the only public entry point and returns
 * a local code, 200 or 705, not the server's HTTP status.
 */
package com.welrerel.omadm.smsparsers;

import android.content.Context;
import android.util.Base64;

import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.EventsBroadcaster;
import com.welrerel.omadm.R;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class BootstrapHttps {
	
	private static final String TAG = BootstrapHttps.class.getSimpleName();
	/**
	 * Instance methods use this for preferences, resources and logging; the static helpers take a
	 * context argument, and the callers here pass this same field.
	 */
	Context context;
	public BootstrapHttps(Context context){
		this.context = context;
	}
	
	/**
	 * Deletes any stored profile with the same server_username before inserting, so repeating a
	 * bootstrap for one server username replaces the old row rather than adding a second. Returns
	 * the new id, or null if any database step throws; the database is closed on both paths.
	 */
	private static Long addProfile(Context context, Profile profile) {
        ProfileDB profileDb = null;
        Long profileId = null;
        try {
            profileDb = ProfileDB.open(context);
            // delete procedure begin
            Profile selectProfile = profileDb.fetchProfile(profile.server_username);
            if (selectProfile != null){
            	profileDb.delete(selectProfile.id);
            }
            // delete procedure end
            profileId = profileDb.add(profile);
        } catch(Exception exception) {
        	Logger2.exception(exception);
        } finally {
            if (profileDb != null) {
                profileDb.close();
            }
        }
        return profileId;
    }
	
	/**
	 * Builds host + "/activate.php?msisdn=…&activation_code=…&imei=…&action=…" with the values
	 * appended unencoded. It returns the body with its lines joined and no separators, or "402"
	 * when the body is empty or any exception is raised. The read timeout is twice the configured
	 * value.
	 */
	private String getResponseHttps(String msisdn, String activationCode, String action){
		String host = new ActivationPreferences(context).getWPActivationUrl() + "/activate.php";
		Logger2.print("MSISDN ACTIVATION", "URL: " + host);
		HttpsURLConnection conn = null;
		String line = "";
		int responseCode;
		int connectTimeoutMillis = context.getResources().getInteger(R.integer.timeout_connect);
		int readTimeoutMillis = context.getResources().getInteger(R.integer.timeout_read) * 2;
		String userAgent = System.getProperty("http.agent");
		String _url = host  + 
				"?msisdn=" + msisdn +
				"&activation_code=" + activationCode + 
				"&imei=" + new PhoneInfo(context).getImei() + 
				"&action=" + action;
		// The activation code is masked by an exact string replace, which matches because the same
		// string was concatenated into _url above.
		Logger2.debug(TAG, "getResponseHttps Url: " + _url.replace("&activation_code=" + activationCode, "&activation_code=***"), context);
		try{
			URL url = new URL(_url);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setConnectTimeout(connectTimeoutMillis);
			conn.setReadTimeout(readTimeoutMillis);
			// The status code is only logged. For 4xx and 5xx responses
			// HttpURLConnection.getInputStream throws, so error replies reach the catch block and
			// turn into "402".
			responseCode = conn.getResponseCode();                              

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			line = sb.toString();
			Logger2.debug(TAG, "getResponseHttps: Resp Code: " + responseCode, context);
			Logger2.debug(TAG, "getResponseHttps: Resp: " + line, context);
			if (line.equals(""))
				return "402";
		}catch(Exception ex){
			ex.printStackTrace();
			Logger2.debug(TAG, "getResponseHttps: Network failed", context);
			Logger2.exception(ex);
			return "402";
		}
		return line;
	}
	
	/**
	 * Returns true once the bytes pass checkIsActivation and the parser holds a profile.
	 * processBootsrap's own result does not change this value, so getBootstrap still reports 200
	 * when the URL check or the database insert fails.
	 */
	private boolean onBootstrapReceived(Context context, byte [] messaggeBytes) {
		if (BootstrapParser3.checkIsActivation(messaggeBytes)) {
			Logger2.debug(TAG, "ACTIVATION (BOOTSTRAPv2) MESSAGE RECEIVED!", context);
			BootstrapParser3 parser = new BootstrapParser3(context, messaggeBytes);
			if(parser.isValid()) {
				Logger2.debug(TAG, "IS VALID", context);
                // The apn argument is null here, so APN settings parsed from the message are not
                // saved on this path; authenticated is always true.
                processBootsrap(context, parser.getParsedProfile(), true, null, true, parser.getInit());
                return true;
            }
		}else {
			Logger2.debug(TAG, "Is NOT activation message", context);
		}
		return false;
	}
	
	/**
	 * Steps run in order: broadcast authentication, verify the URL, add the profile, then save the
	 * APN. Each result is ANDed into success and broadcast. The profile is added only if the URL
	 * check passed. Example: URL valid, insert fails, init true gives success false, so only
	 * BootstrapAccepted(false) is sent.
	 */
	private void processBootsrap(Context context, Profile profile, boolean addProfile,
            BootStrapApn apn, boolean authenticated, boolean init) {
		// authenticated
		boolean success = authenticated;
        EventsBroadcaster.broadcastConfigAuthenticated(context, authenticated);
        Logger2.debug(TAG, "====USED PROFILE====", context);
    	Logger2.debug(TAG, ""+profile, context);
    	Logger2.debug(TAG, "====================", context);
        Logger2.debug(TAG, "authenticated: " +authenticated, context);
        if(success) {
        	// check profile
        	boolean check = true;
        	// With addProfile false, check stays true, so a non-null apn is still saved.
        	if(addProfile) {
	        	check = verifyUrl(context, profile.server_address);
	        	Logger2.debug(TAG, "VERIFIED: " +check, context);
	        	success = success & check;
	        	EventsBroadcaster.broadcastConfigUrlVerified(context, check);
        	}
        	if(check) {
	        	// add profile
	        	if(addProfile) {
		        	check = addProfile(context, profile) != null;
		        	Logger2.debug(TAG, "added: " +check, context);
		        	success = success & check;
		        	EventsBroadcaster.broadcastConfigProfileAdded(context, check);
	        	}
	        	// add apn
	        	if(apn != null) {
		        	check = apn.save(context);
		        	Logger2.debug(TAG, "saved: " +check, context);
		        	success = success & check;
		        	EventsBroadcaster.broadcastConfigApnAdded(context, check);
	        	}
        	}
        }else {
        	Logger2.debug(TAG, "Bootstrap not authenticated", context);
        }
        // Trigger and acceptance are broadcast only when every step succeeded and the message
        // asked for init; a fully successful bootstrap without init is still reported as not
        // accepted.
        if(success && init) {
        	EventsBroadcaster.broadcastTriggerAccepted(context, profile);
        	EventsBroadcaster.broadcastBootstrapAccepted(context, true);
        }else {
        	EventsBroadcaster.broadcastBootstrapAccepted(context, false);
        }
	}
	
	private static boolean verifyUrl(Context context, String serverAddress){
		String regex = "(\\w+://)(www\\.)?(([\\w+\\d+_-]+\\.)*)([\\w+\\d+_-]+\\.\\w+)(?::\\d+)?(/.*)";
		Pattern pattern;
		Matcher matcher;

		pattern = Pattern.compile(regex);
		matcher = pattern.matcher(serverAddress);
		if(matcher.matches()) {
			String protocol = matcher.group(1);
			String www = matcher.group(2);
			String subdomain = matcher.group(3);
			String domain = matcher.group(5);
	
			String path = matcher.group(6);
			if(www == null) {
				www = "";
			}
			Logger2.verbose(TAG, "============================", context);
			Logger2.verbose(TAG, "www: " +www, context);
			Logger2.verbose(TAG, "subdomain: " +subdomain, context);
			Logger2.verbose(TAG, "domain: " +domain, context);
			Logger2.verbose(TAG, "protocol: " +protocol, context);
			Logger2.verbose(TAG, "============================", context);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Local result codes returned by getBootstrap: RESPONSE_OK when onBootstrapReceived accepted
	 * the message, RESPONSE_ERROR otherwise.
	 */
	private  final static int RESPONSE_OK = 200;
	private final static int RESPONSE_ERROR = 705;
	
	public int getBootstrap(String msisdn, String activationCode){
		String data = getResponseHttps(msisdn, activationCode, "get_bootstrap");
		Logger2.debug(TAG, "data received: " + data, context);
		// A flag of 0 is Base64.DEFAULT. The "402" fallback is decoded like any other reply; any
		// array shorter than 17 bytes fails checkIsActivation and yields 705, and input that is
		// not valid Base64 makes decode throw IllegalArgumentException to the caller.
		byte[] decodedBytes = Base64.decode(data.getBytes(), 0);
		return (onBootstrapReceived(context, decodedBytes) ? RESPONSE_OK : RESPONSE_ERROR);
	}
}

/*
 * Parses a binary activation message made of a 16-byte digest, a type byte and a tag-length-value
 * residue. For type 'A' with a non-empty residue it pulls temporary credentials, profile and APN
 * fields from the residue, then calls enrollment.php over HTTPS with those credentials. When the
 * HTTPS reply is read, a new profile built from its "key=value;" pairs replaces the
 * residue-derived profile and APN. All of this runs synchronously in the constructor; the getters
 * expose the result afterwards.
 */
package com.welrerel.omadm.smsparsers;

import android.content.Context;
import android.net.Uri;

import com.android.quavarel.device.functions.APN;
import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.localization.Localization;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class BootstrapParser3 {
	
	private static final String TAG = BootstrapParser3.class.getSimpleName();
	
	/**
	 * MDM_ACTIVATION_SMS and IMSI_AUTHENTICATED share 'A', so checkIsActivation and the switch in
	 * parseMessage accept the same type byte; PIN_AUTHENTICATED is not handled and falls through
	 * to the default branch.
	 */
	public static final char MDM_ACTIVATION_SMS = 'A';
	public static final char IMSI_AUTHENTICATED = 'A';
	public static final char PIN_AUTHENTICATED = 'B';
	public static final String DEFAULT_PIN = "1234";
	
	//http tags
	private final static String HTTP_TAG_CLIENT_USERNAME = "user_name";
	private final static String HTTP_TAG_CLIENT_PASSWORD = "user_password";
	private final static String HTTP_TAG_SERVER_USERNAME = "server_id";
	private final static String HTTP_TAG_SERVER_PASSWORD = "server_password";
	private final static String HTTP_TAG_SERVER_URL = "url";
	private final static String HTTP_TAG_INIT = "init";
	
	//parsed tags
	private static final char TAG_USER_NAME = 'F';
	private static final char TAG_USER_PASSWORD = 'G';
	private static final char TAG_SERVER_URL = 'H';
	private static final char TAG_SERVER_NAME = 'I';
	private static final char TAG_SERVER_PASSWORD = 'J';
	private static final char TAG_TCP_APN = 'K';
	private static final char TAG_TCP_USER = 'L';
	private static final char TAG_TCP_PASS = 'M';
	private static final char TAG_IP_HIPRI = 'V';
	private static final char TAG_APN_DISPLAY_NAME = 'R';
	private static final char TAG_APN_PROXY_ADDR = 'P';
	private static final char TAG_APN_PROXY_PORT = 'Q';
	private static final char TAG_APN_AUTH_TYPE = 'U';
	
	private static final char TAG_INIT = 'O';
	
	/**
	 * Value that each of the 16 digest bytes must have for checkIsActivation to accept a message.
	 */
	private static final byte TAG_EMPTY_DIGEST = (byte) 0;
	
	private byte[] message;
	private byte[] digest;
	private byte[] residue;
	private char type;
	private Profile profile;
	private BootStrapApn apn;
	private String username;
	private String password;
	private Context context;
	/**
	 * Set by the mere presence of residue tag 'O', and by the HTTPS "init" key ("1" gives true,
	 * anything else false); the HTTPS value, read later, wins.
	 */
	private boolean _init = false;
	private String httpData;
	private final String SERVER_ACTIVATION_URL;
	
	public BootstrapParser3(Context context,byte[] message){ 
		Localization.updateLocale(context);
		this.context = context;
		SERVER_ACTIVATION_URL = new ActivationPreferences(context).getWPActivationUrl() + "/enrollment.php";
		Logger2.info("URL", "Server activation url is: " + SERVER_ACTIVATION_URL, context);
		this.message = message;
		long timeStamp = System.currentTimeMillis();
		Logger2.debug(TAG, "PhoneInfo duration: " + (System.currentTimeMillis() - timeStamp), context);
		timeStamp = System.currentTimeMillis();
		// The HTTPS request runs only after a successful parse, because it needs the username and
		// password taken from the residue.
		if(parseMessage()) {
			getHttpsBootstrap();
		}else {
			// Needed because extractData creates a Profile before rejecting an empty residue;
			// resetting it keeps isValid false for every failed parse.
			profile = null;
		}
		Logger2.debug(TAG, "parseMessage duration: " + (System.currentTimeMillis() - timeStamp), context);
	}
	
	/**
	 * Returns true only for a message of at least 17 bytes whose byte 16 is 'A' and whose first 16
	 * bytes are all zero. Example: 16 zero bytes followed by 0x41 and one more byte passes.
	 */
	public static boolean checkIsActivation(byte[] message) {
		if(message == null) {
			return  false;
		}
		if (message.length < 17) { 
			return false;
		}
		byte [] messageDigest = new byte[16];
		
		System.arraycopy(message,0,messageDigest, 0, 16);
		
		Logger2.trace(TAG, "the message digest extracted " + toHex(messageDigest));
		
		byte msgType = message[16];
		
		Logger2.trace(TAG, "the type of message extracted " + msgType);
		
		if (msgType != BootstrapParser3.MDM_ACTIVATION_SMS)
			return false;
		for (int i = 0; i < 16; i++) {
			if (messageDigest[i] != TAG_EMPTY_DIGEST)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Each record is a tag byte, a length byte read unsigned (0–255), then that many value bytes
	 * decoded with the default charset. Example: 'F',3,'a','b','c' sets username "abc" and
	 * advances i by 2+3=5. A repeated tag overwrites the earlier value. A length that runs past
	 * the end, or a lone trailing tag byte, throws out of the constructor.
	 */
	private boolean extractData(byte [] residue){
		Logger2.verbose(TAG, "extractData"+residue, context);
		int tag;
		String tagValue = "";
		profile = new Profile();
		apn = new BootStrapApn();
		apn.apn = new APN.Carrier();
		if(residue.length <= 0 ) {
			return false;
		}
		for (int i = 0; i < residue.length;) {
			// The tag byte is signed; values above 0x7F become negative, and cast to char they
			// match no case and land in the default branch.
			tag = residue[i];
			
			int len = residue[i+1] & 0xFF;
			byte[] value = new byte[len];
			
			System.arraycopy(residue,i+2,value,0,len);
			tagValue = new String(value);
			
			switch((char)tag){
			case BootstrapParser3.TAG_APN_AUTH_TYPE:
				Logger2.verbose(TAG, "tag TAG_APN_AUTH_TYPE", context);
				apn.apn.putString("authtype", tagValue);
				break;
			case BootstrapParser3.TAG_APN_DISPLAY_NAME:
				Logger2.verbose(TAG, "tag TAG_APN_DISPLAY_NAME", context);
				apn.apn.putString("name", tagValue);
				break;
			case BootstrapParser3.TAG_APN_PROXY_ADDR:
				Logger2.verbose(TAG, "tag TAG_APN_PROXY_ADDR", context);
				apn.apn.putString("proxy", tagValue);
				break;
			case BootstrapParser3.TAG_APN_PROXY_PORT:
				Logger2.verbose(TAG, "tag TAG_APN_PROXY_PORT", context);
				apn.apn.putString("port", tagValue);
				break;
			case BootstrapParser3.TAG_IP_HIPRI:
				Logger2.verbose(TAG, "tag TAG_IP_HIPRI", context);
				apn.hipri_address = tagValue;
				break;
			case BootstrapParser3.TAG_SERVER_URL:
				Logger2.verbose(TAG, "tag TAG_SERVER_URL", context);
				profile.server_address = tagValue;
				break;
			case BootstrapParser3.TAG_SERVER_NAME:
				Logger2.verbose(TAG, "tag TAG_SERVER_NAME", context);
				profile.server_username = tagValue;
				// The server name also becomes the profile's display name.
				profile.name = profile.server_username;
				break;
			case BootstrapParser3.TAG_SERVER_PASSWORD:
				Logger2.verbose(TAG, "tag TAG_SERVER_PASSWORD", context);
				profile.server_password = tagValue;
				break;
			case BootstrapParser3.TAG_USER_NAME:
				Logger2.verbose(TAG, "tag TAG_USER_NAME", context);
				username = tagValue;
				break;
			case BootstrapParser3.TAG_USER_PASSWORD:
				Logger2.verbose(TAG, "tag TAG_USER_PASSWORD", context);
				password = tagValue;
				break;
			case BootstrapParser3.TAG_TCP_USER:
				Logger2.verbose(TAG, "tag TAG_TCP_USER", context);
				apn.apn.putString("user", tagValue);
				break;
			case BootstrapParser3.TAG_TCP_PASS:
				Logger2.verbose(TAG, "tag TAG_TCP_PASS", context);
				apn.apn.putString("password", tagValue);
				break;
			case BootstrapParser3.TAG_TCP_APN:
				Logger2.verbose(TAG, "tag TAG_TCP_APN", context);
				apn.apn.putString("apn", tagValue);
				break;
			case BootstrapParser3.TAG_INIT:
				Logger2.verbose(TAG, "tag TAG_INIT", context);
				_init = true;
				break;
			default:
				Logger2.warning(TAG, "Uknown tag: " + (char)tag);
			}
			
			Logger2.verbose(TAG, "len " + len, context);
			
			Logger2.verbose(TAG, "value: " + tagValue, context);
			
			i = i + 2 + len;
		}
		return true;
	}
	
	private void extractHttpBootstrapData(){
		Logger2.verbose(TAG, "extractData "+ httpData, context);
		String tagValue;
		profile = new Profile();
		apn = new BootStrapApn();
		apn.apn = new APN.Carrier();
		if(httpData.length() <= 0 ) {
			return ;
		}
		
		String[] params = httpData.split(";");
		for (int i = 0; i < params.length; i++){
			String[] pair = params[i].split("=", 2);
			String tagName = pair[0];
			tagValue = pair.length > 1 ? pair[1] : "";
			if(tagName.equalsIgnoreCase(HTTP_TAG_CLIENT_USERNAME)){
				Logger2.verbose(TAG, "tag HTTP_TAG_CLIENT_USERNAME", context);
				profile.client_username = tagValue;
			}
			else if (tagName.equalsIgnoreCase(HTTP_TAG_CLIENT_PASSWORD)){
				Logger2.verbose(TAG, "tag HTTP_TAG_CLIENT_PASSWORD", context);
				profile.client_password = tagValue;
			}
			else if (tagName.equalsIgnoreCase(HTTP_TAG_SERVER_USERNAME)){
				Logger2.verbose(TAG, "tag HTTP_TAG_SERVER_USERNAME", context);
				profile.server_username = tagValue;
			}
			else if (tagName.equalsIgnoreCase(HTTP_TAG_SERVER_PASSWORD)){
				Logger2.verbose(TAG, "tag HTTP_TAG_SERVER_PASSWORD", context);
				profile.server_password = tagValue;
			}
			else if (tagName.equalsIgnoreCase(HTTP_TAG_SERVER_URL)){
				Logger2.verbose(TAG, "tag HTTP_TAG_SERVER_URL", context);
				profile.server_address = tagValue;
			}
			else if (tagName.equalsIgnoreCase(HTTP_TAG_INIT)){
				Logger2.verbose(TAG, "tag HTTP_TAG_INIT", context);
				if(tagValue.equals("1"))
					_init = true;
				else
					_init = false;
			}
			else
				Logger2.warning(TAG, "Uknown tag: " + tagName);
		}
	}

	private void getHttpsBootstrap() {
		Logger2.debug(TAG, "Connecting via https using temporary username and password to get bootstrap information...", context);
		PhoneInfo info = new PhoneInfo(context);
		String host = new ActivationPreferences(context).getWPActivationUrl() + "/enrollment.php";
		HttpsURLConnection conn = null;
		String line = "";

		// username and password come from residue tags 'F' and 'G'; Uri.encode percent-escapes
		// them, while the IMEI is appended as it is.
		String _url = host  + 
				"?msisdn=" + Uri.encode(username) +
				"&temp_pass=" + Uri.encode(password) + 
				"&imei=" + info.getImei();
		Logger2.info("URL bootstrap3", "Url is: " + _url.replace("&temp_pass=" + Uri.encode(password), "&temp_pass=***"), context);
		try{
			URL url = new URL(_url);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// The status is not checked; for an error status getInputStream throws, the catch
			// below logs it, and the residue-derived profile stays in place.
			int responseCode = conn.getResponseCode();                              
		
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			line = sb.toString();
			
			httpData  = line;
			extractHttpBootstrapData();
			
		}
		catch(Exception ex){
			Logger2.debug(TAG, "Failed to get http bootstrap", context);
			Logger2.exception(ex);
		}
		finally{
			if(conn != null)
				conn.disconnect();
		}
	}	
	
	/**
	 * Splits the message into bytes 0–15 (digest), byte 16 (type) and the rest (residue); a
	 * 20-byte message yields a 3-byte residue. Unlike checkIsActivation it does not look at the
	 * digest values, and only type 'A' goes on to extractData.
	 */
	private boolean parseMessage(){
		Logger2.verbose(TAG, "started", context);
		if (message.length < 17) { 
			Logger2.verbose(TAG, "failed: message length shorter than 17 bytes", context);
			return false;
		}
		
		digest  = new byte[16];
		
		System.arraycopy(message,0,digest, 0, digest.length);
		
		Logger2.verbose(TAG, "message digest extracted " + toHex(digest), context);
		
		type = (char)message[16];
		
		Logger2.verbose(TAG, "type of message extracted " + type, context);
		
		residue = new byte[message.length-17];
		
		System.arraycopy(message,17,residue, 0, residue.length);
		
		Logger2.verbose(TAG, "message residue extracted " + new String(residue), context);
		
		switch(type){
		case BootstrapParser3.IMSI_AUTHENTICATED:
			long timeStamp = System.currentTimeMillis();
			boolean isExtracted = extractData(residue);
			Logger2.debug(TAG, "extractData duration: " + (System.currentTimeMillis() - timeStamp), context);
			return isExtracted;
		default:
			Logger2.verbose(TAG, "Unrecognized message type: " + type, context);
			return false;
		}
	}	
	
	/**
	 * Masks each byte to 0–255 and pads it to two digits, so 0x0A gives "0a" and (byte) -1 gives
	 * "ff".
	 */
	private static String toHex(byte[] data){
		String s = "";
		for (int i = 0; i < data.length;i++){
			String hex = Integer.toHexString(0xff & data[i]);
			if(hex.length() == 1){
				s += "0";
			}
			s += hex;
		}
		return s;
	}
	
	public byte[] getDigest(){
		return this.digest;
	}
	
	public Profile getParsedProfile(){
		return this.profile;
	}
	
	public char getTypeOfMessage(){
		return this.type;
	}
	
	public boolean getInit(){
		return _init;
	}
	
	/**
	 * After a successful parse the profile is never null, since extractData and
	 * extractHttpBootstrapData both assign it, so this reports parse success only; its fields may
	 * still be null.
	 */
	public boolean isValid() {
		return profile!=null;
	}
}

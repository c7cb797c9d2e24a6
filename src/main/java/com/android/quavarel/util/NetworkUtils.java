package com.android.quavarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {

	/*
	 * Based on ConnectivityManager types
	 */
	public static final int TYPE_MOBILE = ConnectivityManager.TYPE_MOBILE;
	public static final int TYPE_WIFI = ConnectivityManager.TYPE_WIFI;
	public static final int TYPE_MOBILE_MMS = ConnectivityManager.TYPE_MOBILE_MMS;
	public static final int TYPE_MOBILE_SUPL = ConnectivityManager.TYPE_MOBILE_SUPL;
	public static final int TYPE_MOBILE_DUN = ConnectivityManager.TYPE_MOBILE_DUN;
	public static final int TYPE_MOBILE_HIPRI = ConnectivityManager.TYPE_MOBILE_HIPRI;
	public static final int TYPE_WIMAX = ConnectivityManager.TYPE_WIMAX;
	public static final int TYPE_BLUETOOTH = ConnectivityManager.TYPE_BLUETOOTH;
	public static final int TYPE_ETHERNET = ConnectivityManager.TYPE_ETHERNET;

	private static final String TAG = "ConnectionUtils";
	
	private NetworkUtils(){
		// Not for creating an instance
	}

	private static String stripToHost(String uri) {
		String temp = uri;
		// remove scheme
		int schemeEnd = temp.indexOf("://");
		if (schemeEnd > 0) {
			temp = temp.substring(schemeEnd + 3);
		}
		// remove port numbers
		int portBegin = temp.indexOf(":");
		if (portBegin >= 0) {
			temp = temp.substring(0, portBegin);
		}
		// remove paths
		int pathBegin = temp.indexOf("/");
		if (pathBegin >= 0) {
			temp = temp.substring(0, pathBegin);
		}
		// remove parameters
		int queryBegin = temp.indexOf("?");
		if (queryBegin >= 0) {
			temp = temp.substring(0, queryBegin);
		}

		return temp;
	}

	public static boolean isUsable(Context context, String uri, boolean playRequired) {
		

		return false;

	}

	/**
	 * General method to get user's mobile data settings
	 * 
	 * @param ctx
	 * @param defVal returned if the setting is not found
	 * @return the "mobile_data" setting
	 */
	public static int getMobileDataSetting(final Context ctx, final int defVal) {
		int result = defVal;
		try {
			// defVal is kept only when the "mobile_data" setting does not exist.
			result = Settings.Secure.getInt(ctx.getContentResolver(), "mobile_data");
		} catch (Settings.SettingNotFoundException ex) {
			Logger2.logError(ex);
		}
		return result;
	}

	/**
	 * General method to all kinds of network types; used if non of the method
	 * defined in this class fulfills the requirement.
	 * 
	 * @param ctx
	 * @param type
	 *            Determined by ConnectivityManager.TYPE_ constants e.g:
	 *            TYPE_MOBILE TYPE_BLUETOOTH, etc.
	 * @return state of the network of that type
	 */
	public static NetworkInfo.State getNetworkState(final Context ctx, final int type) {
		// getNetworkInfo returns null for a type the device lacks; that type reports UNKNOWN.
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
			.getNetworkInfo(type);
		return info == null ? NetworkInfo.State.UNKNOWN : info.getState();
	}

	public static boolean isHostReachable(String host, int timeout) {
		try {
			// Lookup and I/O failures are logged and yield false.
			return InetAddress.getByName(host).isReachable(timeout);
		} catch (UnknownHostException ex) {
			Logger2.logError(ex);
		} catch (IOException ex) {
			Logger2.logError(ex);
		}
		return false;
	}

	public static boolean isIpReachable(int ip, int timeout) {
		// ip is read highest byte first, so 0xC0A80001 is 192.168.0.1. This is the reverse of
		// getHostIp's packing.
		byte[] address = new byte[] {
			(byte) (ip >>> 24),
			(byte) (ip >>> 16),
			(byte) (ip >>> 8),
			(byte) ip
		};
		try {
			return InetAddress.getByAddress(address).isReachable(timeout);
		} catch (UnknownHostException ex) {
			Logger2.logError(ex);
		} catch (IOException ex) {
			Logger2.logError(ex);
		}
		return false;
	}

	/**
	 * A more strict method to check network status.
	 * 
	 * @param context
	 * @param thisType NetworkInfo type
	 * @param states NetworkInfo state
	 * @return true if the active network has that type and one of the states
	 */
	public static boolean isNetworkInState(Context context, int thisType, NetworkInfo.State... states) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
			.getActiveNetworkInfo();
		// With no active network, the result is false.
		if (info == null) { return false; }
		NetworkInfo.State actualState = info.getState();
		// Only the active network counts. An empty states list always gives false.
		if (info.getType() == thisType) {
			for (NetworkInfo.State each : states) {
				if (each == actualState) { return true; }
			}
		}
		return false;
	}

	/**
	 * Always returns false.
	 * 
	 * @param context
	 * @return false
	 */
	public static boolean isNetworkDisabled(Context context) {
		return false;
	}

	/**
	 * Resolves the host and packs its address bytes into an int, first byte lowest.
	 * 
	 * @param hostName
	 * @return the packed address, or -1 if the host is unknown
	 */
	private static int getHostIp(String hostName) {

		InetAddress target = null;
		try {
			target = InetAddress.getByName(hostName);
		} catch (UnknownHostException ex) {
			return -1;
		}

		byte[] b = target.getAddress();
		int result = (b[3] & 0xFF) << 24 | (b[2] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[0] & 0xFF);

		return result;
	}

}

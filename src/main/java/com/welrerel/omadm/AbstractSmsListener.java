/*
 * Receives data-SMS and WAP-push broadcasts, passes them to subclass parsers, and gives those
 * parsers shared helpers to apply a bootstrap configuration. onReceive aborts the broadcast and
 * starts a worker thread that dispatches on the intent action to onBinarySmsReceived or
 * onWapPushReceived. It then blocks on a CallbackWaiter for at most MAX_WAIT_TIME ms, until the
 * worker clears it. processBootsrap runs the bootstrap steps in order: it checks the server URL
 * against resource whitelists, replaces the stored profile and saves the APN, broadcasting the
 * outcome of each step. The whitelist sets are static and are reloaded on every URL check.
 */
package com.welrerel.omadm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import com.android.quavarel.util.CallbackWaiter;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.db.ProfileDB;
import com.welrerel.omadm.localization.Localization;
import com.welrerel.omadm.smsparsers.BootStrapApn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractSmsListener extends BroadcastReceiver
{

	private static final String TAG = AbstractSmsListener.class.getSimpleName();
	private static HashSet<String> valid_domains;
	private static HashSet<String> valid_protocols;

	/**
	 * Upper bound in milliseconds on how long onReceive blocks waiting for the worker thread, so a
	 * stuck parser cannot hold the receiver longer than 10 seconds.
	 */
	private static final int MAX_WAIT_TIME = 10000;


	/**
	 * Created anew by each onReceive; the worker thread releases it through clearCallback once
	 * parsing finishes.
	 */
	CallbackWaiter controller;

	/**
	 * Subclasses return whether they handled the message; the result is only logged.
	 */
	protected abstract boolean onBinarySmsReceived(Context context, int port, Object[] pdus);
	protected abstract boolean onWapPushReceived(Context context, byte[] pdu);



	/**
	 * Worker thread that parses off the receiver's calling thread; it reads the enclosing
	 * receiver's controller field, so it must be started after onReceive has created that waiter.
	 */
	private class VacationKiller extends Thread {
		private Context context;
		private Intent intent;

		public VacationKiller(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
			// Applies the locale before run starts, so strings produced during parsing use it.
			Localization.updateLocale(context);
		}

		@Override
		public void run() {
			boolean consumed = false;
			// Data SMS carry the destination port in the intent's data URI and the raw PDUs in the
			// "pdus" extra, while WAP push carries one PDU in "data"; any other action leaves
			// consumed false.
			if (Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION.equals(intent.getAction()))
				consumed = onBinarySmsReceived(context, intent.getData().getPort(), (Object[]) intent.getSerializableExtra("pdus"));
			else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(intent.getAction()))
				consumed = onWapPushReceived(context, intent.getByteArrayExtra("data"));

			// Reverses the abortBroadcast done in onReceive, so the broadcast continues to later
			// receivers whatever the parser returned.
			clearAbortBroadcast();

			Logger2.verbose(TAG, "abortBroadcast:" + getAbortBroadcast() + ", isOrdered: " + isOrderedBroadcast(), context);
			Logger2.verbose(TAG, "consumed = " + consumed, context);
			// Wakes onReceive; it stays last so the logging above happens before the receiver
			// returns.
			controller.clearCallback();
		}
	}

	/**
	 * Replaces any stored profile that has the same server_username with the new one, keeping one
	 * profile per username. Returns the new row id, or null if opening, lookup, delete or insert
	 * threw; the database is closed in every case.
	 */
	private static Long addProfile(Context context, Profile new_profile)
	{
		ProfileDB profileDB = null;
		Profile old_profile = null;
		Long profile_id = null;		

		try {
			profileDB = ProfileDB.open(context);
			// delete old same profile
			old_profile = profileDB.fetchProfile(new_profile.server_username);
			if (old_profile != null)
				profileDB.delete(old_profile.id);
			profile_id = profileDB.add(new_profile);
		} catch (Exception e) {
			Logger2.logException(e);
		} finally {
			if (profileDB != null)
				profileDB.close();
		}
		return profile_id;
	}

	/**
	 * Looks up a profile by username and returns null when none exists or the lookup throws; the
	 * database is closed in every case.
	 */
	private static Profile getProfile(Context context, String username)
	{
		ProfileDB profileDB = null;
		Profile profile = null;

		try {
			profileDB = ProfileDB.open(context);
			profile = profileDB.fetchProfile(username);
		} catch (Exception e) {
			Logger2.logException(e);
		} finally {
			if (profileDB != null)
				profileDB.close();
		}
		return profile;
	}

	private static boolean verifyUrl(Context context, String server_address)
	{
		valid_domains = new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.valid_domains)));
		valid_protocols = new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.valid_protocols)));
		String regex = "(\\w+://)(www\\.)?(([\\w+\\d+_-]+\\.)*)([\\w+\\d+_-]+\\.\\w+)(?::\\d+)?(/.*)";
		Matcher matcher = Pattern.compile(regex).matcher(server_address);

		if (matcher.matches()) {
			String protocol = matcher.group(1);
			String www = matcher.group(2) == null ? "" : matcher.group(2);
			String subdom = matcher.group(3);
			String dom = matcher.group(5);
			String loc = matcher.group(6);




			Logger2.verbose(TAG, "============================", context);
			Logger2.verbose(TAG, "www: " + www, context);
			Logger2.verbose(TAG, "subdomain: " + subdom, context);
			Logger2.verbose(TAG, "domain: " + dom, context);
			Logger2.verbose(TAG, "protocol: " + protocol, context);
			Logger2.verbose(TAG, "accepted_protocol: " + valid_protocols , context);
			Logger2.verbose(TAG, "accepted_domains: " + valid_domains, context);
			Logger2.verbose(TAG, "============================", context);

			if (valid_protocols.contains(protocol) &&
					valid_domains.contains(www + subdom + dom))
				return true;
		}

		return false;
	}


	@Override
	public final void onReceive(Context context, Intent intent)
	{
		controller = new CallbackWaiter();
		// The abort flag is set before the worker starts, and the worker clears it later.
		abortBroadcast();
		VacationKiller killshit = new VacationKiller(context, intent);		
		killshit.start();
		// Blocks the receiver until the worker calls clearCallback or 10000 ms pass, whichever
		// comes first.
		controller.awaitTimeout(MAX_WAIT_TIME);

		Logger2.verbose(TAG, "onReceive -> abortBroadcast:" + getAbortBroadcast() + ", isOrdered: " + isOrderedBroadcast(), context);

	}

	/**
	 * Each step's result is ANDed into is_valid_auth_type, so acceptance needs authentication plus
	 * success of every step that ran. When is_valid_url is false, the URL check and the profile
	 * add are skipped and url_verified stays true, so only the APN is saved. A failed URL check
	 * skips both the profile and the APN steps.
	 */
	protected void processBootsrap(Context context, Profile profile,
			boolean is_valid_url, BootStrapApn bootStrapApn, boolean is_valid_auth_type, boolean trigger_on_start) {

		EventsBroadcaster.broadcastConfigAuthenticated(context, is_valid_auth_type);
		Logger2.debug(TAG, "====USED PROFILE====", context);
		Logger2.debug(TAG, profile + "", context);
		Logger2.debug(TAG, "====================", context);
		Logger2.debug(TAG, "authenticated: " + is_valid_auth_type, context);
		boolean result_add_profile = false;
		boolean result_set_apn = false;
		
		if (is_valid_auth_type) {
			boolean url_verified = true;
			if (is_valid_url) {
				url_verified = verifyUrl(context, profile.server_address);
				Logger2.debug(TAG, "VERIFIED: " + url_verified, context);
				is_valid_auth_type = is_valid_auth_type && url_verified;
				// broadcasting only if we are adding new profile
				EventsBroadcaster.broadcastConfigUrlVerified(context, url_verified);
			}

			if (url_verified) {
				if (is_valid_url) {
					Long id = addProfile(context, profile);
					result_add_profile = id != null;
					Logger2.debug(TAG, "added: " + result_add_profile, context);
					is_valid_auth_type = is_valid_auth_type && result_add_profile;
					EventsBroadcaster.broadcastConfigProfileAdded(context, result_add_profile);
				}

				if (bootStrapApn != null) {
					result_set_apn = bootStrapApn.save(context);					
					Logger2.debug(TAG, "saved: " + result_set_apn, context);
					is_valid_auth_type = is_valid_auth_type && result_set_apn;
					EventsBroadcaster.broadcastConfigApnAdded(context, result_set_apn);
				}
			}
		} else {
			Logger2.debug(TAG, "Bootstrap not authenticated", context);
		}

		// Acceptance is broadcast as true only when every step succeeded and trigger_on_start is
		// set; the trigger broadcast also carries the profile.
		if (is_valid_auth_type && trigger_on_start) {
			EventsBroadcaster.broadcastTriggerAccepted(context, profile);
			EventsBroadcaster.broadcastBootstrapAccepted(context, true);
		} else
			EventsBroadcaster.broadcastBootstrapAccepted(context, false);
	}	
}

/*
 * Handles license-status broadcasts of two kinds: the newer KNOX_LICENSE_STATUS action and the
 * legacy LICENSE_STATUS action. onReceive checks the intent and action, then hands off to the
 * handler for that action. The handler reads the error code from that action's extra, logs a
 * readable name from one of two lookup tables, and stores the code in success. onReceive then
 * writes 200 or the error code to ActivationPreferences. An action that matches neither kind
 * leaves success unchanged.
 */
package com.welrerel.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;

public class SamsungLicenseReceiver extends BroadcastReceiver {

	/**
	 * -1000 means no status has been handled yet, -500 means a null action, 0 means success, and
	 * any other value is the reported error code. The value stays on the instance between calls.
	 */
	public int success = -1000;
	/**
	 * Set in onReceive so the handlers can log with it.
	 */
	Context context;

	/**
	 * Maps legacy ELM codes to names used only in logs. Codes not listed give
	 * "com.welrerel.errors.UnknownError".
	 */
	private String fromBackwardsCompatibleKnoxErrorCode(int errorCode) {
		String errorString = "com.welrerel.errors.UnknownError";

		// The legacy table has 206 and 207, which the newer table lacks; the newer one has 208 and
		// 700–704 in their place.
		switch (errorCode) {

			case 0:
				errorString = "EnterpriseLicenseManager.ERROR_NONE";
				break;
			case 301:
				errorString = "EnterpriseLicenseManager.ERROR_INTERNAL";
				break;

			case 101:
				errorString = "EnterpriseLicenseManager.ERROR_NULL_PARAMS";
				break;

			case 201:
				errorString = "EnterpriseLicenseManager.ERROR_INVALID_LICENSE";
				break;

			case 203:
				errorString = "EnterpriseLicenseManager.ERROR_LICENSE_TERMINATED";
				break;

			case 204:
				errorString = "EnterpriseLicenseManager.ERROR_INVALID_PACKAGE_NAME";
				break;

			case 205:
				errorString = "EnterpriseLicenseManager.ERROR_NOT_CURRENT_DATE";
				break;

			case 206:
				errorString = "EnterpriseLicenseManager.ERROR_SIGNATURE_MISMATCH";
				break;

			case 207:
				errorString = "EnterpriseLicenseManager.ERROR_VERSION_CODE_MISMATCH";
				break;

			case 401:
				errorString = "EnterpriseLicenseManager.ERROR_INTERNAL_SERVER";
				break;

			case 501:
				errorString = "EnterpriseLicenseManager.ERROR_NETWORK_DISCONNECTED";
				break;

			case 502:
				errorString = "EnterpriseLicenseManager.ERROR_NETWORK_GENERAL";
				break;

			case 601:
				errorString = "EnterpriseLicenseManager.ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
				break;



			case 102:
				errorString = "EnterpriseLicenseManager.ERROR_UNKNOWN";
				break;

			default:
				break;
		}

		return errorString;
	}

	/**
	 * Same lookup for the newer action's codes, with names prefixed KnoxEnterpriseLicenseManager;
	 * codes it does not list give the UnknownError string.
	 */
	private String fromKnoxErrorCode(int errorCode) {
		String errorString = "com.welrerel.errors.UnknownError";

		switch (errorCode) {

			case 0:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_NONE";
				break;

			case 101:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_NULL_PARAMS";
				break;

			case 201:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_INVALID_LICENSE";
				break;

			case 203:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_LICENSE_TERMINATED";
				break;

			case 204:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_INVALID_PACKAGE_NAME";
				break;

			case 205:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_NOT_CURRENT_DATE";
				break;

			case 208:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_INVALID_BINDING";
				break;

			case 700:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_LICENSE_DEACTIVATED";
				break;

			case 701:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_LICENSE_EXPIRED";
				break;

			case 702:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_LICENSE_QUANTITY_EXHAUSTED";
				break;

			case 703:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_LICENSE_ACTIVATION_NOT_FOUND";
				break;

			case 704:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_LICENSE_QUANTITY_EXHAUSTED_ON_AUTO_RELEASE";
				break;

			case 401:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_INTERNAL_SERVER";
				break;

			case 501:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_NETWORK_DISCONNECTED";
				break;

			case 502:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_NETWORK_GENERAL";
				break;

			case 601:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
				break;

			case 301:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_INTERNAL";
				break;

			case 102:
				errorString = "KnoxEnterpriseLicenseManager.ERROR_UNKNOWN";
				break;

			default:
				break;
		}

		return errorString;
	}

	private void handleBackwardsCompatibleKnoxLicenseStatus(Intent intent) {
		// A missing extra defaults to 102, so it logs as ERROR_UNKNOWN and is later stored as 102.
		int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 102);
		Logger2.log("LicenseRica", "errorCode: " + fromBackwardsCompatibleKnoxErrorCode(errorCode), context);

		if (errorCode == 0) {
			Logger2.log("LicenseRica", "license success", context);

			// The early return skips only the "end of receiver" log; success is already set.
			success = 0;
			return;
		} else {
			success = errorCode;
		}

		Logger2.log("LicenseRica", "end of receiver", context);

	}

	private void handleKnoxLicenseStatus(Intent intent) {
		// The newer action carries its code under a different extra key, with the same default of
		// 102.
		int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 102);
		Logger2.log("LicenseRica", "errorCode: " + fromKnoxErrorCode(errorCode), context);

		if (errorCode == 0) {
			Logger2.log("LicenseRica", "license success", context);

			success = 0;
			return;
		} else {
			success = errorCode;
		}

		Logger2.log("LicenseRica", "end of receiver", context);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger2.log("LicenseRica", "Received Samsung license receiver", context);
		this.context = context;
		if (intent == null) {
			Logger2.log("LicenseRica", "intent is null", context);
			return;
		}

		String action = intent.getAction();
		Logger2.log("LicenseRica", "Action is: " + action, context);
		if (action == null) {

			Logger2.log("LicenseRica", "action is null", context);
			// Returning here skips the preference write, so -500 is kept on the instance but not
			// stored by this call.
			success = -500;
			return;
		}

		Logger2.log("LicenseRica", "action is not null", context);
		if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
			handleKnoxLicenseStatus(intent);

		} else if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
			handleBackwardsCompatibleKnoxLicenseStatus(intent);
		}

		// success holds whatever a handler set this call, or the value left from an earlier call
		// on this instance when neither action matched.
		if (success != -1000) {
			// Stored as LicenseControl does: 200 for success, else the error code. Not closed:
			// the preferences share one connection with every other user.
			new ActivationPreferences(context).setSamsungLicenseStatus(success == 0 ? 200 : success);
		}

	}
}

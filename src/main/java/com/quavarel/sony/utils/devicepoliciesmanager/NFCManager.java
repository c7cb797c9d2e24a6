/*
 * Turns NFC off or on through the device-policy API. It reads the setting back to report whether
 * the device now matches the request.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class NFCManager extends Manager {

	public NFCManager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		super(admin, sonyDevicePolicies,context);
	}

	/**
	 * True means the read-back equals the argument, whichever way it was set. An unsupported
	 * feature or a mismatch gives false.
	 */
	@Override
	public boolean disable(boolean isNfcDisabledArg) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setNfcDisabled(admin, isNfcDisabledArg);
			if (isDisabled() == isNfcDisabledArg) {
				isDisabled = true;
			}
		}
		return isDisabled;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isNfcDisabled(admin);
		}
		return false;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_NFC;
	}

}

/*
 * Blocks or allows POP/IMAP email through the device-policy API. It reads the setting back so that
 * the boolean result shows whether the device now matches the request.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class MailManager extends Manager {

	public MailManager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		super(admin, sonyDevicePolicies,context);
	}

	/**
	 * Returns true when the read-back value equals the argument, and false when it does not or
	 * when the feature is unsupported.
	 */
	@Override
	public boolean disable(boolean isPopImapEmailDisabledArg) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setPopImapEmailDisabled(admin, isPopImapEmailDisabledArg);
			if (isDisabled() == isPopImapEmailDisabledArg) {
				isDisabled = true;
			}
		}

			return isDisabled;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isPopImapEmailDisabled(admin);
		}
		return false;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_POP_IMAP_EMAIL;
	}

}

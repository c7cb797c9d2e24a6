/*
 * Turns the Sony Settings restriction on or off for the admin and reads it back, each only when
 * the inherited feature check passes.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class SettingsManager extends Manager {
	public SettingsManager(ComponentName admin, DevicePolicies policies,
			Context context) {
		super(admin, policies, context);
	}

	@Override
	public boolean disable(boolean enabled) {
		boolean disabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setSettingsDisabled(admin, enabled);
			disabled = (isDisabled() == enabled);
		}
		return disabled;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_SETTINGS;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isSettingsDisabled(admin);
		}
		return false;
	}
}

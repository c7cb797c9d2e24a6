/*
 * Blocks or allows installing applications from outside the app market through the device-policy
 * API, and reports whether the device state now matches the request.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class NonMarketAppInstallationManager extends Manager {

	public NonMarketAppInstallationManager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		super(admin, sonyDevicePolicies,context);
	}

	/**
	 * Writes the flag, then compares isDisabled() with the argument. Both disable(true) and
	 * disable(false) return true when the new state took effect.
	 */
	@Override
	public boolean disable(boolean isAppsDisabledArg) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setNonMarketAppsDisabled(admin, isAppsDisabledArg);
			if (isDisabled() == isAppsDisabledArg) {
				isDisabled = true;
			}
		}
		return isDisabled;
	}

	@Override
	public boolean isDisabled() {
		// Reads the current flag. When the feature is unsupported this reports false, meaning not
		// disabled.
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isNonMarketAppsDisabled(admin);
		}
		return false;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_NON_MARKET_APPS;
	}

}

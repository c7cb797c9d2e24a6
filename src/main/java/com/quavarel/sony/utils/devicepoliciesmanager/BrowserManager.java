/*
 * Disables or re-enables the browser through the device-policy API. After writing, it reads the
 * value back and returns whether the device now holds the requested state.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class BrowserManager extends Manager {

	public BrowserManager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		super(admin, sonyDevicePolicies,context);
	}

	/**
	 * True means the read-back state matches the argument, so enabling also returns true on
	 * success. An unsupported feature gives false.
	 */
	@Override
	public boolean disable(boolean isBrowserDisabledArg) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setBrowserDisabled(admin, isBrowserDisabledArg);
			if (isDisabled() == isBrowserDisabledArg) {
				isDisabled = true;
			}

		}
		return isDisabled;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isBrowserDisabled(admin);
		}else{
			return false;
		}
		
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_BROWSER;
	}

}

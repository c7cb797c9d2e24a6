/*
 * Turns the Sony Wi-Fi restriction on or off for the admin and reads it back, logging each step,
 * and acts only when the inherited feature check passes.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class WifiManager extends Manager {

	public WifiManager(ComponentName admin, DevicePolicies policies,
			Context context) {
		super(admin, policies, context);
	}

	@Override

	public boolean disable(boolean enabled) {
		// Logs the request as 1 for true and 0 for false, e.g. disable(true) logs "disable(1)".
		Logger2.info(TAG, "disable("+ ((enabled)?"1":"0")+")", context);

		boolean disabled = false;
		// Passing true disables Wi-Fi. Returns whether isDisabled afterwards equals the request,
		// so an unsupported feature or a state that did not change gives false.
		if (isFeatureSupported()) {
			Logger2.info(TAG, "--disable():feature is supported--", context);
			sonyDevicePolicies.setWifiDisabled(admin, enabled);

			disabled = (isDisabled() == enabled);
		}
		return disabled;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_WIFI;
	}
	private String  TAG = WifiManager.class.getSimpleName();
	@Override
	public boolean isDisabled() {

		Logger2.info(TAG, "isDisabled()", context);
		if (isFeatureSupported()) {
			Logger2.info(TAG, "isDisabled:isFeatureSupported", context);
			return sonyDevicePolicies.isWifiDisabled(admin);
		}
		return false;
	}
}

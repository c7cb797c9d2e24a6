/*
 * Turns the device-policy setting that blocks account auto-sync while roaming on or off. It then
 * reads the setting back to report whether the device now matches the request.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class AutosyncWhenRoamingManager extends Manager {

	public AutosyncWhenRoamingManager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		super(admin, sonyDevicePolicies,context);
	}

	/**
	 * Returns true when the value read back equals the requested one, so a successful
	 * disable(false) also returns true. Returns false when the feature is unsupported or the
	 * read-back differs.
	 */
	@Override
	public boolean disable(boolean isRoamingAutoSyncArgDisabled) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setAutoSyncWhenRoamingDisabled(admin, isRoamingAutoSyncArgDisabled);
			if (isDisabled() == isRoamingAutoSyncArgDisabled)
				isDisabled = true;
		}
		return isDisabled;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			 return sonyDevicePolicies.isAutoSyncWhenRoamingDisabled(admin);
		} 
		return false;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_ROAMING_AUTO_SYNC;
	}

}

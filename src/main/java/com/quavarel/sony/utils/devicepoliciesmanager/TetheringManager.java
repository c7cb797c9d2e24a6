/*
 * Turns the Sony tethering restriction on or off for the admin and reads it back, each only when
 * the inherited feature check passes.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class TetheringManager extends Manager {

	public TetheringManager(ComponentName admin, DevicePolicies policies,
			Context context) {
		super(admin, policies, context);
	}

	@Override
	public boolean disable(boolean enabled) {
		boolean disabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setTetheringDisabled(admin, enabled);
			disabled = (isDisabled() == enabled);
		}
		return disabled;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_TETHERING;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isTetheringDisabled(admin);
		}
		return false;
	}

}

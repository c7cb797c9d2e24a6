/*
 * Turns the Sony restriction on mounting external storage on or off for the admin and reads it
 * back, each only when the inherited feature check passes.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class StorageCardManager extends Manager {
	public StorageCardManager(ComponentName admin, DevicePolicies policies,
			Context context) {
		super(admin, policies, context);
	}

	@Override
	public boolean disable(boolean enabled) {
		boolean disabled = false;
		if (isFeatureSupported()) {
			sonyDevicePolicies.setMountingExternalStorageDisabled(admin,
					enabled);
			disabled = (isDisabled() == enabled);
		}
		return disabled;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.MOUNTING_EXTERNAL_STORAGE;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return sonyDevicePolicies.isMountingExternalStorageDisabled(admin);
		}
		return false;
	}

}

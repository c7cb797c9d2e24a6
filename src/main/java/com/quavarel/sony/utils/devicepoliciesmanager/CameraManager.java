/*
 * Toggles the camera through the platform DevicePolicyManager instead of the enterprise
 * DevicePolicies. It passes null for the latter and bases feature support only on the API level.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

public class CameraManager extends Manager {
	@SuppressLint("NewApi")
	private DevicePolicyManager mDPM;
	public CameraManager(ComponentName admin, DevicePolicyManager mDPM,Context context) {
		// The base constructor calls setFeature before mDPM is assigned, which is fine here
		// because setFeature only stores null.
		super(admin, null,context);
		this.mDPM = mDPM;
	}	

	/**
	 * Writes the camera flag, then reads it back. Returns true only when the read-back equals the
	 * request.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean disable(boolean isCameraDisabledArg) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			mDPM.setCameraDisabled(admin, isCameraDisabledArg);
			if (isDisabled() == isCameraDisabledArg) {
				isDisabled = true;
			}
		}
		return isDisabled;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			return mDPM.getCameraDisabled(admin);
		}
		return false;
	}

	/**
	 * Overrides the enterprise-feature lookup. Support is true from API level 14 up, so the null
	 * feature is never passed to EnterpriseSupportUtils.
	 */
	@Override
	public boolean isFeatureSupported() {
		if (Build.VERSION.SDK_INT >= 14)
			return true;
		return false;
	}

	@Override
	public void setFeature() {
		feature = null;		
	}

}

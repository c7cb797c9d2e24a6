/*
 * Sets the Bluetooth permission through the device-policy API and reports back whether Bluetooth
 * is blocked, mapping the boolean request onto an integer permission level.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public class BluetoothManager extends Manager {

	public BluetoothManager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		super(admin, sonyDevicePolicies,context);
	}

	@Override
	public boolean disable(boolean isBluetoothDisabledArg) {
		boolean isDisabled = false;
		if (isFeatureSupported()) {
			// permission 2 marks Bluetooth as disallowed
			int bluetoothPermission = (isBluetoothDisabledArg) ? 2
					: 0;
			sonyDevicePolicies.setBluetoothPermission(admin, bluetoothPermission);
			// Reads the level back. The call succeeds when the device reports blocked exactly when
			// blocking was requested.
			if (isDisabled() == isBluetoothDisabledArg) {
				isDisabled = true;
			}
		}
		return isDisabled;
	}

	@Override
	public boolean isDisabled() {
		if (isFeatureSupported()) {
			int permission = sonyDevicePolicies.getBluetoothPermission(admin);
			// Only level 2 counts as blocked. Any other level, such as 1, reads as not disabled.
			if (permission == 2) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.BLUETOOTH_PERMISSIONS;
	}

}

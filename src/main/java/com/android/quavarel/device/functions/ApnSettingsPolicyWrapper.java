/*
 * Adapts the Knox ApnSettingsPolicy to the ApnSettingsProvider interface: each method passes its
 * argument straight to one policy call and returns that call's result unchanged, so ids, lists and
 * success flags mean exactly what the policy reports.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.ApnSettingsProvider;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import java.util.List;

public class ApnSettingsPolicyWrapper implements ApnSettingsProvider {
	private ApnSettingsPolicy policy;

	/**
	 * Instantiates a new Apn settings policy wrapper.
	 *
	 * @param edm the edm
	 */
	ApnSettingsPolicyWrapper(EnterpriseDeviceManager edm) {
		// The policy is fetched once here and reused by every method, so the manager must be ready
		// when the wrapper is built.
		policy = edm.getApnSettingsPolicy();
	}

	@Override
	public ApnSettings getApn(long id) {
		return policy.getApnSettings(id);
	}

	@Override
	public long addApn(ApnSettings apn) {
		return policy.createApnSettings(apn);
	}

	@Override
	public List<ApnSettings> getApnList() {
		return policy.getApnList();
	}

	@Override
	public boolean removeApn(long id) {
		return policy.deleteApn(id);
	}

	@Override
	public ApnSettings getDefaultApn() {
		return policy.getPreferredApnSettings();
	}

	@Override
	public boolean setPreferredApn(long id) {
		return policy.setPreferredApn(id);
	}
}

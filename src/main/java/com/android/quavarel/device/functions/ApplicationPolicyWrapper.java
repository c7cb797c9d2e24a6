/*
 * Adapts the Knox ApplicationPolicy to the AppControlManager interface. Most methods forward their
 * arguments to the policy method of the same or a close name and return its result as is. The
 * browser, market, YouTube and voice-dialer switches instead choose between the policy's separate
 * enable and disable calls from one boolean. The policy is obtained once in the constructor and
 * held for the wrapper's lifetime.
 */
package com.android.quavarel.device.functions;

import com.android.quavarel.knox.AppControlManager;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.List;

public class ApplicationPolicyWrapper implements AppControlManager {
	/**
	 * Public, so code holding the wrapper can also call the policy directly, outside the
	 * interface.
	 */
	public ApplicationPolicy applicationPolicy;

	/**
	 * Instantiates a new Knox application policy wrapper.
	 *
	 * @param edm the edm
	 */
	ApplicationPolicyWrapper(EnterpriseDeviceManager edm) {
		// Fetched once here; every forwarding method below uses this one policy instance.
		applicationPolicy = edm.getApplicationPolicy();
	}

	@Override
	public String[] getApplicationStateList(boolean enabled) {
		return applicationPolicy.getApplicationStateList(enabled);
	}

	@Override
	public int applyRuntimePermissions(AppIdentity identity, List<String> permissions, int grantState) {
		// The int status and grantState are passed through without checking, so their meaning is
		// whatever ApplicationPolicy defines for them.
		return applicationPolicy.applyRuntimePermissions(identity, permissions, grantState);
	}

	@Override
	public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
		return applicationPolicy.getAppPackageNamesAllBlackLists();

	}

	@Override
	public boolean removeAppPackageNameFromBlackList(String packageName) {
		return applicationPolicy.removeAppPackageNameFromBlackList(packageName);
	}

	@Override
	public void setApplicationInstallationEnabled(String packageName) {
		applicationPolicy.setApplicationInstallationEnabled(packageName);
	}

	@Override
	public boolean setAndroidBrowserEnabled(boolean enabled) {
		// Whatever the policy call does, this method reports true, so callers cannot tell from the
		// result whether the change took effect.
		if (enabled) {
			applicationPolicy.enableAndroidBrowser();
		} else {
			applicationPolicy.disableAndroidBrowser();
		}

		return true;
	}

	@Override
	public boolean isApplicationInstalled(String packageName) {
		return applicationPolicy.isApplicationInstalled(packageName);
	}

	@Override
	public void setApplicationInstallationDisabled(String packageName) {
		applicationPolicy.setApplicationInstallationDisabled(packageName);
	}

	@Override
	public boolean removeAppPackageNameFromWhiteList(String packageName) {
		return applicationPolicy.removeAppPackageNameFromWhiteList(packageName);
	}

	@Override
	public boolean setBlockAll(boolean enabled) {
		throw new RuntimeException("Not implemented yet!");
	}

	@Override
	public boolean setEnableApplication(String packageName) {
		return applicationPolicy.setEnableApplication(packageName);
	}

	@Override
	public boolean setAndroidMarketEnabled(boolean enabled) {
		// Same pattern as the browser switch: true is returned from both branches.
		if (enabled) {
			applicationPolicy.enableAndroidMarket();
		} else {
			applicationPolicy.disableAndroidMarket();
		}
		return true;
	}

	@Override
	public boolean addAppPackageNameToWhiteList(String packageName) {
		return applicationPolicy.addAppPackageNameToWhiteList(packageName);
	}

	@Override
	public String[] setApplicationStateList(String[] packages, boolean enabled) {
		// Returns the array the policy gives back for the requested packages, unchanged; this
		// wrapper does no filtering of the packages.
		return applicationPolicy.setApplicationStateList(packages, enabled);
	}

	@Override
	public boolean setYouTubeEnabled(boolean enabled) {
		if (enabled) {
			applicationPolicy.enableYouTube();
		} else {
			applicationPolicy.disableYouTube();
		}
		return true;
	}

	@Override
	public boolean setDisableApplication(String packageName) {
		return applicationPolicy.setDisableApplication(packageName);
	}

	@Override
	public boolean updateApplication(String packageName) {
		return applicationPolicy.updateApplication(packageName);
	}

	@Override
	public boolean getApplicationInstallationEnabled(String packageName) {
		return applicationPolicy.getApplicationInstallationEnabled(packageName);
	}

	@Override
	public boolean addAppPackageNameToBlackList(String packageName) {
		return applicationPolicy.addAppPackageNameToBlackList(packageName);
	}

	@Override
	public boolean wipeApplicationData(String packageName) {
		return applicationPolicy.wipeApplicationData(packageName);
	}

	@Override
	public boolean uninstallApplication(String packageName, boolean keepData) {
		// keepData is passed as given, and the wrapper does not check first that the package is
		// installed.
		return applicationPolicy.uninstallApplication(packageName, keepData);
	}

	@Override
	public boolean setVoiceDialerEnabled(boolean enabled) {
		if (enabled) {
			applicationPolicy.enableVoiceDialer();
		} else {
			applicationPolicy.disableVoiceDialer();
		}
		return true;
	}

	@Override
	public boolean installApplication(String apkPath, boolean installOnSdCard) {
		// apkPath and the SD-card flag reach the policy unchanged; the boolean is the policy's own
		// success result.
		return applicationPolicy.installApplication(apkPath, installOnSdCard);
	}

	@Override
	public boolean setApplicationInstallationMode(int mode) {
		// mode is not range-checked here, so any int reaches the policy.
		return applicationPolicy.setApplicationInstallationMode(mode);
	}

	@Override
	public boolean getApplicationStateEnabled(String packageName) {
		return applicationPolicy.getApplicationStateEnabled(packageName);
	}

	@Override
	public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
		return applicationPolicy.getAppPackageNamesAllWhiteLists();
	}

}

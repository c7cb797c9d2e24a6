/*
 * Drives four numbered application lists in the device-policy API: blacklist, whitelist and their
 * installation counterparts. Each disable or enable call with an array first clears all four lists
 * and then refills some of them, so the latest call fully replaces the previous policy. Every
 * package set is added in pairs, to a usage list and to its matching installation list.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

import java.util.Arrays;

public class ApplicationManager extends Manager {

	final String TAG = ApplicationManager.class.getSimpleName();
	/**
	 * List identifiers passed to the DevicePolicies list calls: 0 blacklist, 1 whitelist, 2
	 * installation blacklist, 3 installation whitelist.
	 */
	int blackList = 0, whitelist = 1, blackList_installation = 2,
			whitelist_installation = 3;

	public ApplicationManager(ComponentName admin,
			DevicePolicies sonyDevicePolicies, Context context) {
		super(admin, sonyDevicePolicies, context);
	}
	
	/**
	 * Empties all four lists. This runs before every array-based disable and enable so that no
	 * package remains from an earlier call.
	 */
	private void cleanPolicies(){
		Logger2.trace(TAG,"cleanPolicies(): removing all apps in all lists",context);
		
		sonyDevicePolicies.removeAllApplicationsFromList(admin,blackList);
		sonyDevicePolicies.removeAllApplicationsFromList(admin,blackList_installation);
		sonyDevicePolicies.removeAllApplicationsFromList(admin,whitelist);
		sonyDevicePolicies.removeAllApplicationsFromList(admin,whitelist_installation);
	}
	
	/**
	 * An array counts as empty when it has no entries or holds exactly one empty string. For
	 * example, {""} is empty but {"", "a"} is not. A null array throws NullPointerException at
	 * packageNames.length.
	 */
	private boolean isPackageNamesListEmpty(String[] packageNames){
		Logger2.log(TAG,
				"isPackageNamesListEmpty(),size of list is:" + packageNames.length, context);
		if ((packageNames.length == 0)
				|| (packageNames.length == 1 && packageNames[0].equalsIgnoreCase("")))
			return true;
		else{
			return false;
		}		
	}

	@Override
	public void setFeature() {
		feature = EnterpriseSupport.Feature.DISABLE_APPLICATION;
		
	}

	/**
	 * Always returns false and changes nothing.
	 */
	@Override
	public boolean disable(boolean booleanArg){
		/*
		 * Disabling/enabling all applications at once is not supported.
		 */
		return false;
	}
	
	/**
	 * Puts the given packages on both the usage and installation blacklists. An empty list still
	 * clears every list and returns true, which lifts all restrictions. Returns false only when
	 * the feature is unsupported.
	 */
	@Override
	public boolean disable(String packageNames[]) {
		if (isFeatureSupported()) {
			
			cleanPolicies();
			
			if (isPackageNamesListEmpty(packageNames)) {
				Logger2.trace(TAG, "disable an empty list", context);
				return true;
			}
			
			
			if (!isPackageNamesListEmpty(packageNames)) {
				Logger2
						.trace(TAG, "package names list is not empty and will be disabling:"
								+ Arrays.toString(packageNames), context);
				sonyDevicePolicies.addApplicationsToList(admin, packageNames, blackList);
				sonyDevicePolicies.addApplicationsToList(admin, packageNames,
						blackList_installation);	
				
			}
			
			return true;
		} else {
			return false;
		}
		

	}

	/**
	 * Whitelists packageNames in both whitelists, then blacklists systemPackageNames in both
	 * blacklists.
	 */
	@Override
	public boolean enable(String packageNames[], String systemPackageNames[]) {
		if (isFeatureSupported()) {
			
			cleanPolicies();
			
			// Returning here skips the systemPackageNames step, so an empty whitelist leaves all
			// four lists empty even when system packages were given.
			if (isPackageNamesListEmpty(packageNames)) {		
				Logger2.log(TAG, "enable an empty list",context);
				return true;
			} else {
				sonyDevicePolicies.addApplicationsToList(admin, packageNames, whitelist);
				sonyDevicePolicies.addApplicationsToList(admin, packageNames,
						whitelist_installation);
			}

			if (!isPackageNamesListEmpty(systemPackageNames)) {
				Logger2
						.trace(TAG,
								"\n\nsystem apps list is not empty and will be disabling:"
										+ Arrays.toString(systemPackageNames), context);			
				sonyDevicePolicies.addApplicationsToList(admin, systemPackageNames,
						blackList);
				sonyDevicePolicies.addApplicationsToList(admin, systemPackageNames,
						blackList_installation);
			}
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns false, whatever the lists hold.
	 */
	@Override
	public boolean isDisabled() {
		/*
		 * Querying the disabled applications is not supported.
		 */
		return false;
	}

}

/*
 * Base for device-policy toggles. Each subclass supplies its feature key in setFeature, and
 * isFeatureSupported checks that key. The array-based disable, enable and getDisabled default to
 * false or null for subclasses that do not handle lists.
 */
package com.quavarel.sony.utils.devicepoliciesmanager;

import android.content.ComponentName;
import android.content.Context;

import com.quavarel.sony.utils.EnterpriseSupportUtils;
import com.sonymobile.enterprise.DevicePolicies;
import com.sonymobile.enterprise.support.EnterpriseSupport;

public abstract class Manager {
	protected EnterpriseSupport.Feature feature;
	protected ComponentName admin;
	protected DevicePolicies sonyDevicePolicies;
	protected Context context;

	/**
	 * setFeature runs inside this constructor, before any subclass field initialisers or
	 * constructor body, so an override may only assign feature and must not read subclass fields.
	 */
	public Manager(ComponentName admin, DevicePolicies sonyDevicePolicies,Context context) {
		this.sonyDevicePolicies = sonyDevicePolicies;
		this.admin = admin;
		this.context = context;
		setFeature();
	}

	public abstract boolean disable(boolean disableOrEnable);
	
	public boolean disable(String appList[]) throws ClassNotFoundException{
		return false;
	};
	public boolean enable(String whitelist[], String adminAndSystemApps[]){
		return false;
	};
	
	public abstract boolean isDisabled();
	
	public String[] getDisabled()
	{
		return null;
	};
	
	public abstract void setFeature();

	/**
	 * Passes the feature chosen by setFeature and the context to
	 * EnterpriseSupportUtils.isFeatureSupported. Subclasses gate every read and write on this
	 * result.
	 */
	public boolean isFeatureSupported() {
		return EnterpriseSupportUtils.isFeatureSupported(feature, context);
	}

}

/*
 * Base class for one manageable feature: it holds the admin component and context, and reports
 * support by passing the feature chosen in setFeature to EnterpriseSupportUtils.
 */
package com.quavarel.sony.utils;

import android.content.ComponentName;
import android.content.Context;

import com.sonymobile.enterprise.support.EnterpriseSupport;

public abstract class SubFeature {

	protected ComponentName admin;
	protected Context context;
	protected EnterpriseSupport.Feature feature;

	public SubFeature(ComponentName admin, Context context) {
		this.admin = admin;
		this.context = context;

		// see what feature is to be set for this subfeature
		setFeature();
	}

	public boolean isFeatureSupported() {
		return EnterpriseSupportUtils.isFeatureSupported(feature, context);
	}

	public abstract void setFeature();

}

/*
 * Asks the Sony enterprise library whether a device-management feature is supported, and turns a
 * missing library or any thrown exception into a plain negative answer instead of a crash.
 */
package com.quavarel.sony.utils;

import android.content.Context;

import com.sonymobile.enterprise.support.EnterpriseSupport;

public class EnterpriseSupportUtils {

	private static int sonyFeatureSupported = 1;

	private static int sonyFeatureNotSupported = 0;

	private static int sonyLibNotInstalled = -1;

	/**
	 * Returns 1 for supported and 0 for unsupported; it returns -1 when the call throws, including
	 * a NoClassDefFoundError raised when the library classes are absent at runtime.
	 */
	private static int isFeaturePresentOrSupported(EnterpriseSupport.Feature feature,
			Context context) {
		int res = sonyFeatureNotSupported;
		try {
			res = EnterpriseSupport.isFeatureSupported(context, feature) ? sonyFeatureSupported
					: sonyFeatureNotSupported;

		} catch (Exception | NoClassDefFoundError e) {
			res = sonyLibNotInstalled;
		}
		return res;
	}

	public static boolean isFeatureSupported(EnterpriseSupport.Feature feature, Context context) {
		int res = isFeaturePresentOrSupported(feature, context);
		return res == sonyFeatureSupported;
	}
}

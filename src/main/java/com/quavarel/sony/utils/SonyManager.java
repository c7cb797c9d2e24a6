/*
 * Keeps a registry of sub-features keyed by path, where each key is the manager's path prefix
 * followed by the sub-feature's simple class name. Subclasses supply the prefix in setPathPrefix,
 * which the constructor calls, so the prefix is in place before any addSubFeature call. Lookups go
 * by full path or by class name, and supported sub-features are reported as leaf names joined with
 * slashes.
 */
package com.quavarel.sony.utils;

import android.text.TextUtils;

import com.android.quavarel.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public abstract class SonyManager {
	private String TAG = SonyManager.class.getSimpleName();
	protected String Path_Prefix ;
	
	HashMap<String, SubFeature> subFeatures = new HashMap<String, SubFeature>();

	/**
	 * setPathPrefix runs here, before subclass field initializers, so an override may rely only on
	 * state it sets itself.
	 */
	protected SonyManager() {
		setPathPrefix();
	}

	public void addSubFeature(SubFeature subfeature) {

		// Two sub-features of the same class produce the same key, so the second replaces the
		// first.
		String subfeaturePath = getPathPrefix() + subfeature.getClass().getSimpleName();
		subFeatures.put(subfeaturePath, subfeature);
	}
	
	abstract protected void setPathPrefix();

	/**
	 * With no slash, lastIndexOf gives -1 and the whole path is returned; "a/b/Apn" gives "Apn".
	 */
	public String getLeafFromPath(String path) throws IndexOutOfBoundsException {

		int pos = path.lastIndexOf('/');
		return path.substring(pos + 1);
	}

	public String getPathPrefix() {
		return Path_Prefix;
	}

	public SubFeature getSubFeatureForPath(String path) {
		Logger2.e(TAG, "getSubFeatureForPath(" + path + ")\n" + 
				"subfeatures are:" + subFeatures);
		return subFeatures.get(path);
	}

	public SubFeature getSubFeatureOfClassName(String subfeatureClassName) {
		Logger2.i(TAG,"getSubFeatureOfClassName(" + subfeatureClassName+")");
		Collection<SubFeature> subFeaturesCollection = subFeatures.values();
		Logger2.i(TAG,"subFeaturesCollection:\n" + subFeaturesCollection);
		
		for (SubFeature subFeature : subFeaturesCollection) {
			Logger2.i(TAG,"printing the current subFeature's class name:" + subFeature.getClass().getSimpleName());
			// Matches ignoring case and returns the first hit in HashMap iteration order.
			if (subFeature.getClass().getSimpleName().equalsIgnoreCase(subfeatureClassName)) {
				return subFeature;
			}

		}
		Logger2.e(TAG,"didn't find our subFeature!");
		return null;

	}

	public ArrayList<String> getSupportedSubFeatures() {
		ArrayList<String> subfeatures = new ArrayList<String>();
		for (HashMap.Entry<String, SubFeature> entry : subFeatures.entrySet()) {
			if (entry.getValue().isFeatureSupported()) {
				subfeatures.add(getLeafFromPath(entry.getKey()));
			}
		}
		return subfeatures;

	}

	public String getSupportedSubFeaturesList() {
        // HashMap order is unspecified, so a result such as "Apn/Other" may list names in any
        // order.
        return TextUtils.join("/",getSupportedSubFeatures());

	}

	public String getTrunkFromPath(String path) {

		// "a/b/Apn" gives "a/b"; a path with no slash makes substring(0, -1) throw.
		int pos = path.lastIndexOf("/");
		return path.substring(0, pos);
	}

	public Boolean hasSubFeatureForPath(String path) {
		return subFeatures.containsKey(path);
	}
}

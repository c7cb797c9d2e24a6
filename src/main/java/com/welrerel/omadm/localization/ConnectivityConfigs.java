/*
 * Builds the app's web page URLs from a base URL chosen by the prefix of the stored MSISDN. The
 * constructor reads the MSISDN from ActivationPreferences. A value starting with "20" selects the
 * solubec base URL resource, while "10" and every other value keep the welrerel base and differ
 * only in what gets logged. Each public URL is that base followed by a page path string resource,
 * and print logs all four.
 */
package com.welrerel.omadm.localization;

import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;

public class ConnectivityConfigs {

	private final static String CODE_ALFA = "10";
	private final static String CODE_SOLUBEC = "20";
	private static final String TAG = ConnectivityConfigs.class.getSimpleName();
	String base_url = "";
	
	public  String enrollment_url = "";
	
	public  String msisdn_activation_url = "";

	public  String terms_conditions_url = "";	

	public  String privacy_policy_url = "";
	
	String licenseID = "";
	
	/**
	 * Returns false for every context, whatever the settings.
	 */
	public static boolean isConfigurable(Context context){
		return false;
	}
	
	public ConnectivityConfigs(Context context){
		
		ActivationPreferences act_pref = new ActivationPreferences(context);
		licenseID = act_pref.getMsisdn();
		
		int url_res_id = R.string.welrerel_base_url;
		
		// This prefix is tested before "10", so an MSISDN such as "2012345" takes the solubec base
		// URL.
		if(licenseID.startsWith(CODE_SOLUBEC)){
			Logger2.printInfo("Rica", "Code Solubec", context);
			url_res_id = R.string.solubec_base_url;
		} else if(licenseID.startsWith(CODE_ALFA)){
			Logger2.printInfo("Rica", "Code alfa", context);
		} else{
			Logger2.printInfo("Rica", "Code correct", context);
		}
		
		// Each page URL below is this base plus a page path, so a base resource without a trailing
		// separator joins straight onto the path.
		base_url = context.getString(url_res_id);
		
		enrollment_url = base_url + context.getString(R.string.activation_page); 
		
		msisdn_activation_url = base_url + context.getString(R.string.msisdn_activation_page);
		
		terms_conditions_url = base_url + context.getString(R.string.terms_conditions_page);
		
		privacy_policy_url = base_url + context.getString(R.string.privacy_policy_page);

		print();
		
	}
	
	public void print(){
		
		Logger2.printLog(TAG, enrollment_url);
		
		Logger2.printLog(TAG, msisdn_activation_url);
		
		Logger2.printLog(TAG, terms_conditions_url);

		Logger2.printLog(TAG, privacy_policy_url);
		
	}

}

/*
 * Picks and applies an app locale from a resource array of comma-separated country rows whose
 * fields are, in order, name, name code, MCC, country code, specific language and default
 * language. getConfByMsisdn and getConfByCountryName return the first row matching by country-code
 * prefix or by name. getLocale turns an MCC plus the current language into a Locale, and setLocale
 * installs it both as the JVM default and in the context's resources. updateLocale takes the MCC
 * from preferences, an MSISDN lookup or the SIM, while updateLocaleForCountry starts from a
 * country name. Both return early without changes when the update_locale flag is false.
 */
package com.welrerel.omadm.localization;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.android.quavarel.device.functions.PhoneInfo;
import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activation.ActivationUtils;

import java.util.Locale;

public class Localization {
	
	private static final String TAG = Localization.class.getSimpleName();
	
	/**
	 * Result codes of updateLocale; SUCCESS is also returned when locale updates are switched off.
	 */
	public static final int SUCCESS = 1;
	
	public static final int ERR_LOCALE_MAP = 0;
	
	public static final int ERR_NOT_SUPPORTED = -2;
	
	public static final int ERR_NO_SIM = -1;
	
	/**
	 * One parsed row of the localization array; fields start as empty strings rather than null.
	 */
	public static class CountryConfigs { 
		
		public String name = "";
		public String name_code = "";
		public String country_code = "";
		public String mcc = "";
		public String specific_lang = "";
		public String default_lang = "";
		
		public String toString(){
			return "Country: " + name + ";Code: " + name_code + ";MCC: " + mcc + ";" +
					"CountryCode: " + country_code + ";Lang: " + specific_lang + ";" +
					"defLang: " + default_lang;
		}
	};	
	
	/**
	 * Returns the first row whose country code is a prefix of msisdn_number, or null if none is.
	 * Row order decides overlaps: with rows coded "3" and "35" in that order, "35912" matches the
	 * "3" row.
	 */
	public static CountryConfigs getConfByMsisdn(Context context, String msisdn_number){
		
		Logger2.printLogContext(TAG, "Getting config by msisdn: " + msisdn_number, context);
		
		CountryConfigs cf = null;
		
		String[] localizations = context.getResources().getStringArray(R.array.localization_details);
		
		String[] fields;
		
		String cur_country_code = "";
		
		for(String localization: localizations){
			
			fields = localization.split(",");
			
			// A row with fewer than four fields throws here, and a matching row with fewer than
			// six throws below.
			cur_country_code = fields[3];
		
			Logger2.printLogContext(TAG, "Current cc is:" + cur_country_code, context);
			
			if(msisdn_number.startsWith(cur_country_code)){
				
				Logger2.printLogContext(TAG, "It matches the start", context);
				
				cf = new CountryConfigs();
				
				cf.name = fields[0];
				cf.name_code = fields[1];			
				cf.mcc = fields[2];
				cf.country_code = fields[3];
				cf.specific_lang = fields[4];			
				cf.default_lang = fields[5];
				
				Logger2.printLogContext(TAG, "Found: " + cf.toString(), context);
				
				break;
			}
			
		}
		
		return cf;
	}
	
/**
 * The same lookup as getConfByMsisdn, but it compares the row's first field, the name, ignoring
 * case. It returns null when no name matches.
 */
public static CountryConfigs getConfByCountryName(Context context, String countryName){

		CountryConfigs cf = null;
		
		String[] localizations = context.getResources().getStringArray(R.array.localization_details);
		
		String[] fields;
		
		String cur_country_code = "";
		
		for(String localization: localizations){
			
			fields = localization.split(",");
			
			cur_country_code = fields[0];
		
			if(cur_country_code.equalsIgnoreCase(countryName)){
				
				cf = new CountryConfigs();
				
				cf.name = fields[0];
				cf.name_code = fields[1];			
				cf.mcc = fields[2];
				cf.country_code = fields[3];
				cf.specific_lang = fields[4];			
				cf.default_lang = fields[5];
				
				Logger2.printLogContext(TAG, "Found: " + countryName, context);
				
				break;
			}
			
		}
		
		return cf;
	}
	
	/**
	 * Takes the first row whose MCC equals mcc exactly, then returns null if that row has fewer
	 * than six fields or if no row matches.
	 */
	private static Locale getLocale(String phoneLang, String mcc, String[] localizations){
		
		Logger2.printLog(TAG, "Getting the locale.");
		
		Locale targetLocale = null;
		
		String cur_mcc;
		String name_code = "";
		String specific_lang = "";
		String default_lang = "";
		
		String[] fields;
		for(String localization:localizations){
			
			fields = localization.split(",");
			
			cur_mcc = fields[2];
			
			Logger2.printError(TAG, "MCC: " + mcc + ", CursorMCC: " + cur_mcc);
			
			if(cur_mcc.equals(mcc)){
				
				if(fields.length < 6){
					Logger2.printError(TAG, "Error: Locale configs are missing!");
					
					return null;
				}
				
				name_code = fields[1];			
				specific_lang = fields[4];			
				default_lang = fields[5];
				
				Logger2.printLog(TAG, name_code + "," + specific_lang + "," + default_lang + "," + phoneLang);
				
				// Example row "Foo,AB,123,45,xx,en": phone language "xx" gives Locale("xx","AB"),
				// while any other language, such as "fr", gives Locale("en","AB").
				if(phoneLang.equals(specific_lang)){					
					targetLocale = new Locale(phoneLang, name_code);
				}else{					
					targetLocale = new Locale(default_lang, name_code);
				}
				
				
				break;
			}
			
		}
		
		if( targetLocale == null ){
			Logger2.printLog(TAG, "Not match found for MCC");
		}
		
		return targetLocale;
	}
	
	/**
	 * Changes the process-wide default Locale as well as this context's resources, passing a fresh
	 * Configuration that carries only the locale.
	 */
	private static void setLocale(Context context, Locale locale){
		Locale.setDefault(locale);
		
		Configuration config = new Configuration();
		
		// Configuration.setLocale exists from API 17; older releases only have the public locale
		// field.
		if (Build.VERSION.SDK_INT >= 17) {
			config.setLocale(locale);
		} else {
			config.locale = locale;
		}
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * Returns SUCCESS, ERR_NO_SIM when the SIM reports no MCC, ERR_NOT_SUPPORTED when no MCC or
	 * row is found, or ERR_LOCALE_MAP for a missing map or any exception.
	 */
	public static int updateLocale(Context context){
		
		int result = 0;
		
		boolean should_update_locale = context.getResources().getBoolean(R.bool.update_locale);
		
		Logger2.printLogContext(TAG, "Update Locale Requested: " + should_update_locale, context);
		
		if(!should_update_locale){
			return SUCCESS;
		}
		
		try{
		
			String[] localizations = context.getResources().getStringArray(R.array.localization_details);
			
			if(localizations == null){
				Logger2.printLogContext(TAG, "Localization Map is EMPTY!", context);
				return ERR_LOCALE_MAP;
			}			
		
			/*
			 * When activated, get the MCC from shared preferences, falling back to the
			 * MSISDN's country config; otherwise read it from the SIM
			 */
			String mcc = "";
			
			ActivationPreferences actPref = new ActivationPreferences(context);
			
			// The stored MCC is used only with an installed profile and an active app; in every
			// other case the SIM's MCC is used.
			if(	ActivationUtils.isProfileInstalled(context) && 
					actPref.getAppActivationStatus()){				
				
				mcc = actPref.getMcc();
				
				Logger2.printLogContext(TAG, "MCC in SharedPreferences: " + mcc, context);
				
				// An empty stored MCC is recovered from the country row that matches the MSISDN
				// and saved back, so the next call reads it directly.
				if(mcc.equals("")){
					
					CountryConfigs cf = getConfByMsisdn(context, actPref.getMsisdn());
					
					if(cf != null){
						mcc = cf.mcc;
						
						if(mcc.equals("")){
							result = ERR_NOT_SUPPORTED;
						}else{
							(new ActivationPreferences(context)).setMcc(mcc);
						}
					}else{
						result = ERR_NOT_SUPPORTED;
					}
					
				}
				
			}else{
				
				PhoneInfo phonifo = new PhoneInfo(context);
				
				mcc = phonifo.getSimMcc();
				
				Logger2.printLogContext(TAG, "Phone MCC: " + mcc, context);
				
				if(mcc.equals("")){
					result = ERR_NO_SIM;
				}
				
			}
			
			// A value of 0 here means no error was set, even though ERR_LOCALE_MAP is also 0.
			if(result != 0){
				return result;
			}
			
			// setLocale replaces this default, so a later call compares rows against the language
			// applied earlier rather than the device's original one.
			Locale phoneLocale = Locale.getDefault();
			
			String lang = phoneLocale.getLanguage();
			
			Locale targetLocale = getLocale(lang, mcc, localizations);
			
			if(targetLocale != null){
				setLocale(context, targetLocale);
				return SUCCESS;
			}else{
				return ERR_NOT_SUPPORTED;
			}
			
		}catch(Exception e){			
			// Any exception, including one from a short row, is reported as ERR_LOCALE_MAP.
			Logger2.printError(TAG, "EXCEPTION IN LOCALIZATION, " + e.getMessage());			
			return ERR_LOCALE_MAP;			
		}
	}
	
	/**
	 * Returns true when updates are off or a locale was applied, and false when no row has that
	 * name.
	 */
	public static boolean updateLocaleForCountry(Context context, String countryName) {
		Logger2.printError(TAG,"Updating locale for country: "+countryName);
		
		boolean should_update_locale = context.getResources().getBoolean(R.bool.update_locale);
		
		Logger2.printLogContext(TAG, "Should update locale: " + should_update_locale, context);
		
		if(!should_update_locale){
			Logger2.printInfo(TAG, "We should not update locale, returning. Os will pick default localization.", context);
			return true;
		}

		Logger2.printLogContext(TAG, "The following localizations are defined", context);

		String[] localizations = context.getResources().getStringArray(R.array.localization_details);

		for (String s:localizations ) {
			Logger2.printError(TAG,"Looping locales: "+s);
		}

		CountryConfigs cf = getConfByCountryName(context, countryName);
		
		if (cf == null ) {
			Logger2.printLogContext(TAG, "No country Config found for: " + countryName, context);
			return false;
		}

		// The locale comes from getLocale keyed by the row's MCC. If an earlier row shares that
		// MCC, that row's languages and name code are used instead of the named country's.
		String lang = Locale.getDefault().getLanguage();

		Logger2.printError(TAG,"Lang: "+lang);
		
		//retrieve the Locale
		Locale targetLocale = getLocale(lang, cf.mcc, localizations);
		
		Logger2.printLogContext(TAG, "The locale is Country: " + targetLocale.getCountry() + " Language: " + targetLocale.getLanguage(), context);

		setLocale(context, targetLocale);

		return true;
		
	}	
}

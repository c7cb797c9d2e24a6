/*
 * Stores activation and device-management settings as string key/value rows in
 * ActivationSettingsDB2, writing booleans as "1" and "0". When the database has no rows, the
 * constructor looks for an older SharedPreferences file marked activated and copies its values in;
 * otherwise it initializes the database. getActivationPreferencesFile locates that older file, and
 * reset clears both stores so the old file is not imported again. Each instance opens the
 * database, so callers should call close when done.
 */
package com.welrerel.omadm;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.db.ActivationSettingsDB2;

import java.io.File;
import java.util.Map;

public class ActivationPreferences
{
    public static final String TAG = ActivationPreferences.class.getSimpleName();
    
    // The key for the activation status
    public static final String APP_ACTIVATED = "is_device_activated";
    /**
     * These SharedPreferences key names are used only for the older file; the database uses its
     * own keys, for example "activated" instead of "is_device_activated".
     */
    public static final String MSISDN_KEY = "msisdn";
    public static final String MCC = "mcc";
    private static final String BOOTSTRAP_SMS_LISTENING_MODE = "bootstrap_listening_mode";
    private static final String UNENROLL_REQUEST = "unenroll_requested";
    
    private static final String SAMSUNG_LICENSE_ACTIVATED = "is_samsung_license_activated";    
    private static final String SAMSUNG_SAFE = "is_samsung_Safe";
    
    private static final String AFW_ENV_SUPPORTED = "is_afw_env_supported";
    private static final String AFW_ACCNT_ADDED = "is_afw_accnt_added";
    private static final String AFW_ACCNT_EXPIRED = "is_afw_account_expired";
    private static final String AFW_EXPIRED_ACCNT_NAME = "afw_expired_accnt_name";
   
    private ActivationSettingsDB2 db;
    
    private Context context;

	/**
	 * Migration runs only when fetchAllSettings returns null or an empty array. With no older
	 * activated file, or one whose activated flag reads false, db.init sets up fresh settings.
	 * Otherwise each value is copied with its SharedPreferences default, so a missing Samsung
	 * license becomes -1 and a missing Samsung safe flag becomes true.
	 */
	public ActivationPreferences(Context context)
	{
		db = ActivationSettingsDB2.open(context);
		this.context = context;
		
		if (db.fetchAllSettings() == null || db.fetchAllSettings().length == 0) {
            String oldActivationFile = getActivationPreferencesFile(context);
            if (oldActivationFile == null || oldActivationFile.equals("")) {
                Logger2.debug(TAG, "No old preferences file, need to initialize Activation DB!", context);
                Logger2.log("Initializing database cuz no pref file found.");
                db.init();
            }
            else { 
                SharedPreferences preferences = context.getSharedPreferences(oldActivationFile, Context.MODE_PRIVATE);

                boolean isActivated = preferences.getBoolean(ActivationPreferences.APP_ACTIVATED, false);
                if (!isActivated) {
                    Logger2.debug(TAG, "Preferences indicate that app is deactivated!", context);
                    db.init();
                }
                
                else { 
                    Logger2.debug(TAG, "Syncing activation setttings from sharedpreferences to DB!", context);
                    setMsisdn(preferences.getString(ActivationPreferences.MSISDN_KEY, ""));
                    setMcc(preferences.getString(ActivationPreferences.MCC, ""));
                    setSamsungLicenseStatus(preferences.getInt(ActivationPreferences.SAMSUNG_LICENSE_ACTIVATED, -1));
                    setSamsungSafeStatus(preferences.getBoolean(ActivationPreferences.SAMSUNG_SAFE, true));
                    setUnenrollRequested(preferences.getBoolean(ActivationPreferences.UNENROLL_REQUEST, false));
                    setAfwEnvSupported(preferences.getBoolean(ActivationPreferences.AFW_ENV_SUPPORTED, false));
                    setAfwAccntAdded(preferences.getBoolean(ActivationPreferences.AFW_ACCNT_ADDED, false));
                    setAfwAccntExpired(preferences.getBoolean(ActivationPreferences.AFW_ACCNT_EXPIRED, false));
                    setAfwExpiredAccountName(preferences.getString(ActivationPreferences.AFW_EXPIRED_ACCNT_NAME, ""));
                    // The activated flag is written last, after the other copied values.
                    setAppActivationStatus(isActivated);
                }
            }
        }
        else {
            Logger2.debug(TAG, "DB already has data!", context);
        }
	}
	
	/**
	 * Releases the database opened by the constructor and does nothing when db is null.
	 */
	public void close()
	{
	    if(db != null)
	        db.close();
	}
	
	public String getActivationCode()
	{
		return db.getValue("activation_code", "");
	}
	
	/**
	 * Scans the app's shared_prefs directory and returns the first file name, without extension,
	 * whose entries hold both the activated and msisdn keys with activated true; listing order
	 * decides which file wins when several match. If none match, it applies the same test to the
	 * file named after TAG and returns null if that also fails.
	 */
	public String getActivationPreferencesFile(Context context) {
        SharedPreferences prefs = null;
        File root = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if(root.exists() && root.isDirectory()) {
            for(String filename : root.list()) {
                Logger2.debug(TAG, "FOUND: " + filename, context);
                
                // Drops the last four characters, the ".xml" suffix, because getSharedPreferences
                // takes the bare name; for example "ActivationPreferences.xml" becomes
                // "ActivationPreferences".
                filename = filename.substring(0, filename.length() - 4);
                prefs = context.getSharedPreferences(filename, 0);
                Map<String, ?> entries = prefs.getAll();
                // stupidest hack in the universe to determine if prefs are ours
                boolean f1 = entries.containsKey(APP_ACTIVATED);
                boolean f2 = entries.containsKey(MSISDN_KEY);
                boolean f4 = false;
                if (f1 && f2) {
                    f4 = prefs.getBoolean(APP_ACTIVATED, false);
                    if (f4) {
                        Logger2.debug(TAG, "found activationpreferencesfile: " + filename, context);
                        return filename;
                    }
                }
            }
        }
        
        Logger2.debug(TAG, "Searching in directory for activated preference file failed, try searching for class TAG file", context);
        // If this file does not exist, getAll gives an empty map, both key checks fail and the
        // method returns null.
        prefs = context.getSharedPreferences(TAG, 0);
        Map<String, ?> entries = prefs.getAll();
        if (entries != null) {
            boolean f1 = entries.containsKey(APP_ACTIVATED);
            boolean f2 = entries.containsKey(MSISDN_KEY);
            boolean f3 = false;
            if (f1 && f2) {
                f3 = prefs.getBoolean(APP_ACTIVATED, false);
                if (f3) {
                    return TAG;
                }
            }
        }
        
        return null;
    }
	
	public boolean getAfwAccntExpired()
	{
	    // Boolean getters compare the stored string with "1"; any other stored value, or an absent
	    // key replaced by the "0" default, reads as false.
	    return db.getValue("afw_account_expired", "0").equals("1");
	}
	
	public boolean getAfwAccountAdded()
	{
	    return db.getValue("afw_accnt_added", "0").equals("1");
	}
	
	public String getAfwBlockingPolicyApps()
	{
	    return db.getValue("afw_blocking_policy_apps", "");
	}
	
	public boolean getAfwEnvSupported()
	{
	    return db.getValue("afw_env_supported", "0").equals("1");
	}
	
	public String getAfwExpiredAccountName()
	{
	    return db.getValue("afw_expired_accnt_name", "");
	}
	
	public boolean getAfwProfileOwner()
	{
	    return db.getValue("afw_profile_owner", "0").equals("1");
	}
	
	public String getAppActivationMode()
	{
	    return db.getValue("app_mode", "");
	}
	
	public boolean getAppActivationStatus()
    {
	    return db.getValue("activated", "0").equals("1");
	}
	
	public boolean getBootstrapListeningMode()
    {
	    return db.getValue("bootstrap_mode", "0").equals("1");
    }
	
	public boolean getKnox3Supported()
	{
	    return db.getValue("knox_3_supported", "0").equals("1");
	}
	
	public String getLastLocationDate()
	{
	    return db.getValue("last_location_date", "");
	}
	
	public boolean getLostMode()
	{
	    return db.getValue("lost_mode", "0").equals("1");
	}
	
	public String getMcc()
    {
	    return db.getValue("mcc", "");
	}
	
	public String getMsisdn()
    {
	    return db.getValue("msisdn", "");
	}
	
	public String getPPDefianceAction()
    {
	    return db.getValue("pp_defiance_action", "");
	}
	
	public String getPPDefianceHiddenSystemApps()
    {
	    return db.getValue("pp_defiance_hidden_system_apps", "");
	}
	
	public String getPPDefianceHiddenUserApps()
    {
	    return db.getValue("pp_defiance_hidden_user_apps", "");
	}
	
	public String getPPDefianceMsg()
    {
	    return db.getValue("pp_defiance_message", "");
	}
	
	public int getSamsungLicenseStatus()
    {
	    // An absent key yields -1; a stored value that is not a decimal integer makes
	    // Integer.parseInt throw NumberFormatException.
	    return Integer.parseInt(db.getValue("samsung_license", "-1"));
	}
	
	public boolean getSamsungSafeStatus()
    {
	    // Defaults to "1", so an absent key reads as true, unlike the other boolean getters.
	    return db.getValue("samsung_safe", "1").equals("1");
	}
	
	public boolean getUnenrollRequestedStatus()
	{
	    return db.getValue("unenroll_requested", "0").equals("1");
	}
	
	public String getWPActivationUrl()
	{
	    return db.getValue("wp_activation_url", "");
	}
	
	public void print()
	{
	    db.print();
	}
 
    /**
     * Reinitializes the database and then clears the older file. Clearing that file's activated
     * flag means getActivationPreferencesFile no longer returns it, so a later constructor will
     * not import the old values again.
     */
    public void reset()
    {
         Logger2.debug(TAG, "Resetting Activation Preferences", context);
         db.init();
         resetOldSharedPreferences(); 
    }
    
    /**
     * Clears only the Android for Work flags and the expired account name, leaving activation
     * status and the other settings unchanged.
     */
    public void resetDeviceOwner()
    {
         Logger2.debug(TAG, "Resetting Device Owner Activation Preferences", context);
         
         setAfwEnvSupported(false);
         setAfwAccntAdded(false);
         setAfwAccntExpired(false);
         setAfwExpiredAccountName("");
    }

    /**
     * Runs only when an activated older file is found. It writes cleared values into that file,
     * and apply() commits them asynchronously.
     */
    public void resetOldSharedPreferences() {
        
        String oldPrefFile = getActivationPreferencesFile(context);
        
        if (oldPrefFile != null) {
            SharedPreferences settings = context.getSharedPreferences(oldPrefFile, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(MSISDN_KEY, "");
            editor.putString(MCC, "");
            editor.putBoolean(APP_ACTIVATED, false);
            editor.putBoolean(BOOTSTRAP_SMS_LISTENING_MODE, false);
            editor.putBoolean(UNENROLL_REQUEST, false);
            // Samsung safe is reset to true, the same default the getter and the migration use.
            editor.putBoolean(SAMSUNG_SAFE, true);
    
            editor.putBoolean(AFW_ENV_SUPPORTED, false);
            editor.putBoolean(AFW_ACCNT_ADDED, false);
            editor.putBoolean(AFW_ACCNT_EXPIRED, false);
            editor.putString(AFW_EXPIRED_ACCNT_NAME, "");
            
            editor.apply();
        }
    }
    
    public void setActivationCode(String code)
    {
        db.set("activation_code", code);
    }
    
    public void setAfwAccntAdded(boolean value)
    {
        db.set("afw_accnt_added", value ? "1" : "0");
    }
    
    public void setAfwAccntExpired(boolean value)
    {
        db.set("afw_account_expired", value ? "1" : "0");
    }
    
    public void setAfwBlockingPolicyApps(String apps)
    {
        db.set("afw_blocking_policy_apps", apps);
    }
    
    public void setAfwEnvSupported(boolean value)
    {
        db.set("afw_env_supported", value ? "1" : "0");
    }
    
    public void setAfwExpiredAccountName(String name)
    {
        db.set("afw_expired_accnt_name", name);
    }
    
    public void setAfwProfileOwner(boolean value)
    {
        db.set("afw_profile_owner", value ? "1" : "0");
    }
    
    public void setAppActivationMode(String value)
    {
        Logger2.info("Mode", "Mode set to: " + value, context);
        db.set("app_mode", value);
    }
    
    public void setAppActivationStatus(boolean value)
    {
        db.set("activated", value ? "1" : "0");
    }
    
    public void setBootstrapListeningMode(boolean value)
    {
        db.set("bootstrap_mode", value ? "1" : "0");
    }
    
    public void setKnox3Supported(boolean value)
    {
        db.set("knox_3_supported", value ? "1" : "0");
    }
    
    public void setLastLocationDate(String value)
    {
        db.set("last_location_date", value);
    }
    
    public void setLostMode(boolean value)
    {
        db.set("lost_mode", value ? "1" : "0");
    }
    
    public void setMcc(String value)
    {
        db.set("mcc", value);
    }
    
    public void setMsisdn(String value)
    {
        db.set("msisdn", value);
    }
    
    public void setPPDefianceAction(String value)
    {
        db.set("pp_defiance_action", value);
    }
    
    public void setPPDefianceHiddenSystemApps(String value)
    {
        db.set("pp_defiance_hidden_system_apps", value);
    }
    
    public void setPPDefianceHiddenUserApps(String value)
    {
        db.set("pp_defiance_hidden_user_apps", value);
    }
    
    public void setPPDefianceMsg(String value)
    {
        db.set("pp_defiance_message", value);
    }
    
    public void setSamsungLicenseStatus(int value)
    {
        // Stored as a decimal string, so -1 becomes "-1", which getSamsungLicenseStatus parses
        // back.
        db.set("samsung_license", "" + value);
    }
    
    public void setSamsungSafeStatus(boolean value)
    {
        db.set("samsung_safe", value ? "1": "0");
    }
    
    public void setUnenrollRequested(boolean value)
    {
        db.set("unenroll_requested", value ? "1" : "0");
    }
    
    public void setWPActivationUrl(String url)
    {
        Logger2.info("WP Url", "Url set to: " + url, context);
        db.set("wp_activation_url", url);
    }
}

/*
 * Finds, among the app's shared preference files, the one holding an activated-device record and
 * the one holding a non-empty password policy, and keeps their names in two public fields. The
 * constructor runs loadPreferences once. The getters then just return the fields, which stay ""
 * when nothing matched. When the shared_prefs directory exists, every file in it is opened and
 * tested by its keys; otherwise only two fixed names are tested.
 */
package com.welrerel.omadm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.ActivationPreferences;

import java.io.File;
import java.util.Map;

public class SharedPreferencesFinder {
    private static final String TAG = "SharedPreferencesFinder";
    public String activationPreferencesName = "";
    public String passwordPolicyPreferencesName = "";

    public SharedPreferencesFinder(Context context) {
        loadPreferences(context);
    }

    public String getActivationPreferencesName() {
        return activationPreferencesName;
    }

    public String getPasswordPolicyPreferencesName() {
        return passwordPolicyPreferencesName;
    }

    /**
     * Always returns null; the result is left in the two fields. Each match overwrites its field,
     * so if several files qualify the last one listed wins, and File.list gives no guaranteed
     * order.
     */
    public String loadPreferences(Context context) {
        File sharedPrefsDir = new File(context.getApplicationInfo().dataDir,"shared_prefs");
        if (sharedPrefsDir.exists() && sharedPrefsDir.isDirectory()) {
            String[] files = sharedPrefsDir.list();
            for (String fileName : files) {
                Logger2.debug(TAG, "FOUND: " + fileName, context);
                // strip the ".xml" extension to get the preferences name
                fileName = fileName.substring(0, fileName.length() - 4);

                // Opens the file by its name without the extension, which is the same name stored
                // as the result.
                SharedPreferences preferences = context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
                Map<String, ?> map = preferences.getAll();
                // Both keys must be present and is_device_activated must be true. A file that has
                // the keys but a false value is skipped, and because of the else-if it is not
                // checked as a policy file either.
                if(map.containsKey("is_device_activated") && map.containsKey("msisdn")){
                    if (preferences.getBoolean("is_device_activated", false) == true){
                        Logger2.debug(TAG, "found activationpreferencesfile: " + fileName, context);
                        activationPreferencesName = fileName;
                    }
                }else if(map.containsKey("code_quality") && map.containsKey("code_min_length")){
                    int code_quality = preferences.getInt("code_quality", 0);
                    int code_min_length = preferences.getInt("code_min_length", 0);
                    int max_attempts = preferences.getInt("max_attempts", 0);
                    // getLong needs max_autolock to be stored as a long; SharedPreferences throws
                    // ClassCastException for a value stored as another type. The fallback branch
                    // below reads the same key with getInt.
                    Long max_autolock = preferences.getLong("max_autolock", 0);
                    if(!(code_quality == 0 && code_min_length == 0 && max_attempts == 0 && max_autolock == 0)){
                        passwordPolicyPreferencesName = fileName;
                        Logger2.debug(TAG, "found passwordPolicyPreferencesName: " + passwordPolicyPreferencesName, context);
                    }

                }
            }
        } else {
            // Without a shared_prefs directory, the scan is replaced by checks of the
            // ActivationPreferences.TAG and "PasswordPolicyPreferences" files under the same key
            // rules.
            SharedPreferences activationPreferences = context.getSharedPreferences(ActivationPreferences.TAG,Context.MODE_PRIVATE);
            Map<String, ?> map = activationPreferences.getAll();
            if(map.containsKey("is_device_activated") && map.containsKey("msisdn")){
                if (activationPreferences.getBoolean("is_device_activated", false) == true){
                    activationPreferencesName = ActivationPreferences.TAG;
                    Logger2.debug(TAG, "found activationpreferencesfile: " + activationPreferencesName, context);
                }
            }

            String passwordPolicyPreferencesTag = "PasswordPolicyPreferences";
            SharedPreferences passwordPolicyPreferences = context.getSharedPreferences(passwordPolicyPreferencesTag,Context.MODE_PRIVATE);
            map = passwordPolicyPreferences.getAll();
            if(map.containsKey("code_quality") && map.containsKey("code_min_length")){
                int code_quality = passwordPolicyPreferences.getInt("code_quality", 0);
                int code_min_length = passwordPolicyPreferences.getInt("code_min_length", 0);
                int max_attempts = passwordPolicyPreferences.getInt("max_attempts", 0);
                int max_autolock = passwordPolicyPreferences.getInt("max_autolock", 0);
                if(!(code_quality == 0 && code_min_length == 0 && max_attempts == 0 && max_autolock == 0)){
                    passwordPolicyPreferencesName = passwordPolicyPreferencesTag;
                    Logger2.debug(TAG, "found passwordPolicyPreferencesName: " + passwordPolicyPreferencesName, context);
                }

            }

        }
        return null;
    }


}

/*
 * Helpers for the phone-number login screen: formatting and unformatting an MSISDN with spaces,
 * checking it against country-code and length resources, and hiding the soft keyboard.
 */
package com.welrerel.omadm.activation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.R;

public class LoginUtils {

    private static final String TAG = LoginUtils.class.getSimpleName();

    /**
     * Formats the phone number 
     * Ex: 12345678 --> XX XXX XXX
     */
    public static String getMsisdnFormatted(String msisdn, String format) {
        // An empty number gives an empty result; a null one throws.
        if(msisdn.equals("")){
            return "";
        }

        char[] formatChars = format.toCharArray();
        char[] msisdnChars = msisdn.toCharArray();
        
        String msisdnFormatted = "";
        int j =0;
        // Each non-space format character takes the next digit and each space is copied, and the
        // loop stops once every digit is used. For "1234" and "XX XXX XXX" the result is "12 34";
        // digits beyond the format's non-space count are dropped.
        for(int i =0; i < formatChars.length; i++){
            if(formatChars[i]!=' ')
                msisdnFormatted+=msisdnChars[j++];
            else msisdnFormatted+=" ";
            if(j >= msisdn.length())
                break;
        }
        return msisdnFormatted;
    }

    public static String getMsisdnUnformatted(String msisdn) {
        // Removes all whitespace, e.g. "12 345 678" gives "12345678".
        String r = msisdn.replaceAll("\\s+","");
        Logger2.log(TAG, r);
        return r;
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Validates the MSISDN to the phone number format:
     * (PHONE_PREFIX, PHONE_LENGTH)
     * @param msisdn a String containing the phone number
     * @return true if the phone number syntax is accepted
     */
    public static boolean validateMsisdn(Context ctx, String msisdn) {
        if(msisdn.equals("")){
            return false;
        }

        try {
            int phoneLength = ctx.getResources().getInteger(R.integer.phone_nb_length);
            int phonePrefix = ctx.getResources().getInteger(R.integer.country_code);
            Logger2.debug(TAG, "Phone L: " + phoneLength + ", Prefix: " + phonePrefix, ctx);

            // Adding one for Lebanon
            if(msisdn.length() == phoneLength && msisdn.startsWith(phonePrefix + "")) {
                return true;
            } else if(msisdn.startsWith(phonePrefix + "")) {
                if(phonePrefix == 961) {
                    // Lebanese numbers are accepted with 10 or 11 digits
                    if (msisdn.length() == 10 || msisdn.length() == 11) {
                        return true;
                    }
                }
            }
        } catch (Resources.NotFoundException e) {
            Logger2.debug(TAG, "", ctx);
        }

        return false;
    }
}

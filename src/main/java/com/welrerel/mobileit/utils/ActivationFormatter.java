/*
 * TextWatcher for the license-ID field: it tells ActivationActivity whether any ID has been typed,
 * inserts spaces wherever the format string has them, and switches divider1 between a highlighted
 * 2 dp line and an empty 1 dp line.
 */
package com.welrerel.mobileit.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;

public class ActivationFormatter implements TextWatcher {

    private String format;
    private ActivationActivity activity;

    /**
     * Only the positions of spaces in format matter; every other character just stands for one
     * typed character.
     */
    public ActivationFormatter(ActivationActivity activity, String format) {
        this.format = format;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString().replace(" ","");
        int length = text.length();
        // The license ID is valid while it holds text (spaces of the format not counted).
        activity.licenseIDValid = length > 0;
        activity.enableActivation();

        if(s.length() > 0) {
            activity.divider1.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent));
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            activity.divider1.setLayoutParams(new LinearLayout.LayoutParams(width, pixels));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A space typed at the end is removed, so spaces come only from the format.
        if(s.length() > 0){
            if (' ' == s.charAt(s.length() - 1)) s.delete(s.length() - 1, s.length());
        }
        int total_length = format.length();
        int index = 0;
        // Example with format "XXXX XXXX" and text "ABCDE": at i = 4 the format has a space but
        // the text has 'E', so a space is inserted, giving "ABCD E". Changing the Editable here
        // runs the watcher again, and that repeats until a pass inserts nothing.
        for(int i = 0; i < total_length && index < s.length(); i++, index++){
            if(format.charAt(i) ==' ' && s.charAt(index) != ' '){
                s.insert(index,""+" ");
            }

        }
        // An empty field goes back to the thin, disabled-color divider.
        if(s.length() == 0){
            activity.divider1.setBackgroundColor(ContextCompat.getColor(activity, R.color.disabledEmpty));
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            activity.divider1.setLayoutParams(new LinearLayout.LayoutParams(width, pixels));
        }
    }
}

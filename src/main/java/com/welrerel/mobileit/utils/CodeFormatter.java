/*
 * TextWatcher for the activation-code field: it marks the code valid at exactly six characters,
 * asks ActivationActivity to re-check whether activation can be enabled, and switches divider2
 * between a highlighted 2 dp line and an empty 1 dp line. Unlike ActivationFormatter it never
 * changes the text.
 */
package com.welrerel.mobileit.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;

public class CodeFormatter implements TextWatcher {

    ActivationActivity activity;
    String format = "";

    public CodeFormatter(ActivationActivity activity, String format) {
        this.format = format;
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The raw length is used with nothing stripped, so five or seven characters, spaces
        // included, mark the code invalid.
        if (s.length() == 6)
            activity.activationCodeValid = true;
        else
            activity.activationCodeValid = false;
        activity.enableActivation();
        // Any text highlights the divider; it goes back to the thin style only once the field is
        // empty again.
        if(s.length() > 0) {
            activity.divider2.setBackgroundColor(ContextCompat.getColor(activity, R.color.accent));
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            activity.divider2.setLayoutParams(new LinearLayout.LayoutParams(width, pixels));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only an empty field restores the disabled color and the 1 dp height.
        if(s.length() == 0){
            activity.divider2.setBackgroundColor(ContextCompat.getColor(activity, R.color.disabledEmpty));
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, activity.getResources().getDisplayMetrics());
            activity.divider2.setLayoutParams(new LinearLayout.LayoutParams(width, pixels));
        }
    }
}

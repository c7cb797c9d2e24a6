/*
 * Shows the terms-and-conditions confirmation dialog used during activation. getTNCSpannableString
 * joins two string resources and makes the second part a link that opens WebActivity; showDialog
 * puts that text in a padded TextView inside an AlertDialog. OK continues to the loading screen
 * with the license ID, and Cancel only dismisses the dialog.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.WebActivity;

public class ActivationTNC {

    static final String TAG = "ActivationTNC";

    private static SpannableString getTNCSpannableString(Activity activity){

        String part1 = activity.getString(R.string.afw_terms_part1);
        String part2 = activity.getString(R.string.afw_terms_part2_clickable);

        SpannableString spannableString = new SpannableString(part1+part2);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Logger2.debug(TAG,"TNC has been clicked!",activity);
                Intent tnc_activity_intent = new Intent(activity,WebActivity.class);
                activity.startActivity(tnc_activity_intent);

            }
            // Only calls super, which draws the span in the link color with an underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };


        // The span covers exactly part2: if part1 has 10 characters and part2 has 8, it spans 10
        // to 18.
        spannableString.setSpan(clickableSpan,part1.length(),part1.length()+part2.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static void showDialog(final ActivationActivity context, final String licenseID){
        Logger2.log("The dialog to validate has been displayed");
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Dips are scaled by screen density and the cast truncates, so 24 dp at density 2.0 gives
        // 48 px.
        int dp_value_horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        int dp_value_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, context.getResources().getDisplayMetrics());
        int dp_value_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        params.setMargins(dp_value_horizontal, dp_value_top, dp_value_horizontal, dp_value_bottom);
        text.setText(getTNCSpannableString(context));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        float line_spacing_dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

        text.setLineSpacing(line_spacing_dp,1);

        // LinkMovementMethod is needed for the ClickableSpan to receive taps; highlight color 0
        // keeps a pressed link from getting a background tint.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setHighlightColor(0);
        // The first matching state set wins: a pressed, enabled link uses the accent color, and an
        // enabled one uses the default text color.
        int states[][] = {{android.R.attr.state_pressed, android.R.attr.state_enabled}, {android.R.attr.state_enabled}};
        int colors[] = {ContextCompat.getColor(context,R.color.accent), ContextCompat.getColor(context,R.color.defaultText)};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        text.setLinkTextColor(colorStateList);

        text.setLayoutParams(params);

        container.addView(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.terms_conditions));

        builder.setView(container);
        // The license ID is passed to Navigation.showLoadingActivity with true; AlertDialog closes
        // itself after a button click.
        builder.setPositiveButton(R.string.OK_BUTTON, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Logger2.log("Going to loading activity with license: "+ licenseID);
                Navigation.showLoadingActivity(context, licenseID, true);

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.show();
        // getButton returns null until the dialog has been shown, so this must follow show().
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context,R.color.accent));
    }
}

/*
 * Static helpers that start the app's screens and system settings pages, and build the dialog
 * shown when permissions have been blocked. The permission controllers call showMessageActivity
 * with a request code and later get that same code back in onActivityResult. The controllers build
 * getBlockedPermissionsDialog there, and its buttons lead back into showMessageActivity,
 * showApplicationSettings or showActivity. Settings pages are started in a new task and kept out
 * of the back stack and the recents list. The class keeps no state and works on the Context or
 * Activity passed in.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.quavarel.util.Logger2;
import com.welrerel.mobileit.ActivationActivity;
import com.welrerel.mobileit.ErrorActivity;
import com.welrerel.mobileit.LoadingActivity;
import com.welrerel.mobileit.MessageActivity;
import com.welrerel.mobileit.R;
import com.welrerel.mobileit.work.ProfileActivationActivity;

import java.util.List;

public class Navigation {

    /**
     * Tints the stock back-arrow drawable with the colour resource given by color, then shows it
     * as the up indicator; SRC_ATOP keeps the arrow's shape and replaces its colour. The activity
     * must have a support action bar, because a null from getSupportActionBar would fail on the
     * first call made on it.
     */
    public static void enableActionBarHomeButton(AppCompatActivity activity, int color){
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
        drawable.setColorFilter(ContextCompat.getColor(activity,color), PorterDuff.Mode.SRC_ATOP);

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(drawable);
        actionBar.setHomeButtonEnabled(Boolean.TRUE);
        actionBar.setDisplayHomeAsUpEnabled(Boolean.TRUE);
    }

    /**
     * The dialog is not cancelable, so back or a tap outside can't close it and the user must pick
     * a button. permission is the controllers' request code, and both buttons branch on it.
     */
    public static AlertDialog getBlockedPermissionsDialog(final Activity activity,
                                                final int permission) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(getBlockedPermissionsTextView(activity));

        builder.setCancelable(false);
        // OK opens this app's settings page, and for code 3 it also finishes the calling activity.
        builder.setPositiveButton(R.string.OK_BUTTON, (dialog, which) -> {
            Navigation.showApplicationSettings(activity, activity.getPackageName());
            if (permission == 3) {
                activity.finish();
            }
        });
        // On cancel, code 0 reopens the code 0 message screen. Codes 1 and 2 both open the code 2
        // message, but only on API 23 or later and only while the app is not yet exempt from
        // battery optimization. Code 3 opens ActivationActivity and finishes the caller. Any other
        // code just closes the dialog.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            if (permission == 0) {
                Navigation.showMessageActivity(activity, permission);

            } else if (permission == 1) {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // The version test comes first, so isIgnoringBatteryOptimizations, which needs API
                // 23, is never reached on API 22 or below.
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                        powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    return;
                }
                showMessageActivity(activity, 2);
            } else if (permission == 2) {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ||
                        powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    return;
                }
                showMessageActivity(activity, 2);

            } else if (permission == 3) {
                showActivity(activity, ActivationActivity.class);
                activity.finish();
            }
        });
        return builder.create();
    }

    /**
     * Joins three string resources and makes only the middle one clickable. For example, if part 1
     * has 10 characters and the clickable part has 8, the span covers indices 10 to 18 of the
     * joined text.
     */
    private static View getBlockedPermissionsTextView(final Activity activity) {
        String text1 = activity.getString(R.string.text_redirect_part1);
        String text2 = activity.getString(R.string.text_redirect_clickable);
        String text3 = activity.getString(R.string.text_redirect_part2);
        String fullText = text1 + text2 + text3;

        Spannable sText = new SpannableString(fullText);
        final String packageName = activity.getPackageName();
        sText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // showApplicationSettings adds FLAG_ACTIVITY_NEW_TASK, which lets the start
                // succeed even when this view context is not an activity.
                Navigation.showApplicationSettings(view.getContext(), packageName);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the clickable text without an underline.
                ds.setUnderlineText(false);
            }
        }, text1.length(), text1.length() + text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = new TextView(activity);
        // getDimension already returns pixels scaled for the display, so the size is set in
        // COMPLEX_UNIT_PX to avoid scaling it twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_size_14));
        textView.setText(sText);
        // Without LinkMovementMethod the ClickableSpan would get no taps; the transparent
        // highlight hides the background drawn on a tap.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setLinkTextColor(ContextCompat.getColor(activity, R.color.accent));
        // The padding is in raw pixels, not dp, so it looks smaller on denser screens.
        textView.setPadding(40, 40, 40, 40);
        return textView;
    }

    /**
     * Returns true when at least one activity resolves the intent under MATCH_DEFAULT_ONLY. This
     * lets a caller check before startActivity, which throws ActivityNotFoundException for an
     * intent nothing can handle.
     */
    public static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void showActivity(Context context, Class<?> helloworldActivityClass) {
        Intent intent = new Intent(context, helloworldActivityClass);
        context.startActivity(intent);
    }

    /**
     * Opens the system app-details page for packageName through a package: URI. NEW_TASK allows
     * the start from a non-activity context; NO_HISTORY and EXCLUDE_FROM_RECENTS keep the page out
     * of the back stack once left and out of recents.
     */
    public static void showApplicationSettings(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * The message and the caller's code travel as the extras "message" and "parent".
     */
    public static void showErrorActivity(Context context, String message, int requestCode) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("parent", requestCode);
        context.startActivity(intent);
    }

    /**
     * Does nothing below API 30, where this settings action does not exist. A failure to start is
     * left to the caller; PostActPermController catches it and falls back to the app-details page.
     */
    public static void showExternalStorageSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    /**
     * The msisdn is logged and passed as an extra. When finish is true, the caller is finished
     * right after the start, so back does not return to it.
     */
    public static final void showLoadingActivity(Activity activity, String msisdn, boolean finish) {
        Logger2.logAfw("Going to loading activity with msisdn: " + msisdn);
        Intent intent = new Intent(activity, LoadingActivity.class);
        intent.putExtra("msisdn", msisdn);
        activity.startActivity(intent);
        if(finish) activity.finish();
    }

    /**
     * The request code is sent both as the "request_code" extra and as the startActivityForResult
     * code. The result then reaches the calling activity's onActivityResult under the code the
     * controllers branch on; for example, 2 leads to the battery-optimization request and 5 to the
     * background-location request.
     */
    public static final void showMessageActivity(final Activity activity, final int requestCode) {
        final Intent intent = new Intent(activity, MessageActivity.class);

        intent.putExtra("request_code", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void showProfileActActivity(Activity activity) {
        Intent intent = new Intent(activity, ProfileActivationActivity.class);
        activity.startActivity(intent);
    }
}

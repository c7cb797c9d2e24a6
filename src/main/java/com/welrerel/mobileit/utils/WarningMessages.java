/*
 * Shows, hides and fills the two password warning cards inside a given container, based on what
 * PolicyManager reports about device and work profile password policies. updateLayout first makes
 * the container and both cards visible, then hides what is not needed. It hides the whole
 * container when no policy applies or every applicable password is sufficient, and otherwise hides
 * the card for whichever password is fine. Each card left showing gets a title, a message, a
 * yellow or red icon and a click listener. MyOnClickListener opens the system screen for a new
 * password, and MyParentOnClickListener opens the one for the parent profile password.
 */
package com.welrerel.mobileit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.welrerel.mobileit.R;
import com.welrerel.omadm.security.PolicyManager;

public class WarningMessages {

    /**
     * Expects the layout to contain device_warning and profile_warning cards, each holding the
     * title, message and image views looked up below. Can be called again on the same activity; a
     * card hidden by an earlier call comes back whenever the current policy state needs it.
     */
    public static void updateLayout(Activity activity, int layoutId) {
        LinearLayout LLWarningNotice = (LinearLayout) activity.findViewById(layoutId);
        CardView deviceWarning = LLWarningNotice.findViewById(R.id.device_warning);
        CardView profileWarning =  LLWarningNotice.findViewById(R.id.profile_warning);

        // Start with everything visible so that a card or container hidden by a previous call does
        // not stay hidden; the branches below only ever hide.
        LLWarningNotice.setVisibility(View.VISIBLE);
        deviceWarning.setVisibility(View.VISIBLE);
        profileWarning.setVisibility(View.VISIBLE);

        PolicyManager policyManager = new PolicyManager(activity);
        boolean hasDevicePasswordPolicy = policyManager.hasDevicePasswordPolicy();
        boolean hasProfilePasswordPolicy = policyManager.hasProfilePasswordPolicy();

        // No password policy at all, so there is nothing to warn about.
        if (!hasDevicePasswordPolicy && !hasProfilePasswordPolicy) {
            LLWarningNotice.setVisibility(View.GONE);
            return;
        }

        // Device-only case: only the device password matters, so at most the device card is shown.
        if (!hasProfilePasswordPolicy) {

            boolean isDevicePasswordSufficient = policyManager.isDevicePasswordSufficient();
            if (isDevicePasswordSufficient) {
                LLWarningNotice.setVisibility(View.GONE);
                return;
            }

            profileWarning.setVisibility(View.GONE);

            TextView txt_warning_notice_title = deviceWarning.findViewById(R.id.txt_warning_notice_title);
            TextView txt_warning_notice_msg = deviceWarning.findViewById(R.id.txt_warning_notice_msg);
            ImageView img_warning_notice = deviceWarning.findViewById(R.id.img_warning_notice);

            // Yellow is the default icon in this branch; only the device owner activation below
            // switches it to red.
            img_warning_notice.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_yellow));

            // The text and the password screen depend on how the app was activated. In a work
            // profile the device lock belongs to the parent profile, so that case uses the parent
            // password listener. Activation types not listed keep the card's layout text and get
            // no listener.
            switch (policyManager.getActivationType()) {
                case STANDARD:
                    txt_warning_notice_title.setText(activity.getString(R.string.warning_notice_standard_title));
                    txt_warning_notice_msg.setText(activity.getString(R.string.warning_notice_standard_msg));
                    deviceWarning.setOnClickListener(new MyOnClickListener());
                    break;
                case DEVICE_OWNER:
                    txt_warning_notice_title.setText(activity.getString(R.string.warning_notice_do_title));
                    txt_warning_notice_msg.setText(activity.getString(R.string.warning_notice_do_msg));
                    img_warning_notice.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_red));
                    deviceWarning.setOnClickListener(new MyOnClickListener());
                    break;
                case WORK_PROFILE:
                    txt_warning_notice_title.setText(activity.getString(R.string.warning_notice_wp_1_title));
                    txt_warning_notice_msg.setText(activity.getString(R.string.warning_notice_wp_1_msg));
                    img_warning_notice.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_yellow));
                    deviceWarning.setOnClickListener(new MyParentOnClickListener());
                    break;
            }

        } else {

            // A profile policy exists, so both passwords are checked, and the container is hidden
            // only when both are sufficient.
            boolean isDevicePasswordSufficient = policyManager.isDevicePasswordSufficient();
            boolean isProfilePasswordSufficient = policyManager.isProfilePasswordSufficient();
            if (isDevicePasswordSufficient && isProfilePasswordSufficient) {
                LLWarningNotice.setVisibility(View.GONE);
                return;
            }

            TextView txt_warning_notice_title = deviceWarning.findViewById(R.id.txt_warning_notice_title);
            TextView txt_warning_notice_msg = deviceWarning.findViewById(R.id.txt_warning_notice_msg);
            ImageView img_warning_notice = deviceWarning.findViewById(R.id.img_warning_notice);

            TextView txt_warning_notice_title2 = profileWarning.findViewById(R.id.txt_warning_notice_title);
            TextView txt_warning_notice_msg2 = profileWarning.findViewById(R.id.txt_warning_notice_msg);
            ImageView img_warning_notice2 = profileWarning.findViewById(R.id.img_warning_notice);

            // Reset both icons to yellow before the cases below, which turn only the profile icon
            // red.
            img_warning_notice2.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_yellow));
            img_warning_notice.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_yellow));

            // Only the profile password falls short: show just the profile card, in red, opening
            // the standard new password screen.
            if (isDevicePasswordSufficient && !isProfilePasswordSufficient) {
                deviceWarning.setVisibility(View.GONE);
                txt_warning_notice_title2.setText(activity.getString(R.string.warning_notice_wp_2_title));
                txt_warning_notice_msg2.setText(activity.getString(R.string.warning_notice_wp_2_msg));
                img_warning_notice2.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_red));
                profileWarning.setOnClickListener(new MyOnClickListener());

            } else if (!isDevicePasswordSufficient && isProfilePasswordSufficient) {
                profileWarning.setVisibility(View.GONE);
                txt_warning_notice_title.setText(activity.getString(R.string.warning_notice_wp_3_title));
                txt_warning_notice_msg.setText(activity.getString(R.string.warning_notice_wp_3_msg));
                deviceWarning.setOnClickListener(new MyParentOnClickListener());
                img_warning_notice2.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_yellow));
                img_warning_notice.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_yellow));

            } else {
                // Both fall short. The device card is kept only when a device policy exists; the
                // profile card is always shown in red.
                if (hasDevicePasswordPolicy) {
                    txt_warning_notice_title.setText(activity.getString(R.string.warning_notice_wp_3_title));
                    txt_warning_notice_msg.setText(activity.getString(R.string.warning_notice_wp_3_msg));
                    deviceWarning.setOnClickListener(new MyParentOnClickListener());
                } else {
                    deviceWarning.setVisibility(View.GONE);
                }

                txt_warning_notice_title2.setText(activity.getString(R.string.warning_notice_wp_2_title));
                txt_warning_notice_msg2.setText(activity.getString(R.string.warning_notice_wp_2_msg));
                img_warning_notice2.setImageDrawable(activity.getResources().getDrawable(R.drawable.warning_red));
                profileWarning.setOnClickListener(new MyOnClickListener());
            }

        }

    }


    /**
     * Launches the platform's set-new-password action from the clicked view's context; from a work
     * profile this action targets the profile lock.
     */
    private static class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
            context.startActivity(intent);
        }
    }

    private static class MyParentOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            // The parent profile password action exists from API level 24; on older versions a
            // click does nothing.
            if (Build.VERSION.SDK_INT >= 24) {
                Intent intent = new Intent("android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD");
                context.startActivity(intent);
            }
        }
    }

}

/*
 * Checks whether the device or work-profile screen lock meets the password policy set through
 * DevicePolicyManager, and posts or cancels ongoing notifications that open the matching
 * set-password screen. The constructor fixes the activation type once. For a work profile on API
 * 24+ it also obtains a parent-profile manager, so device checks read that parent instance while
 * profile checks read the app's own manager. Each query picks by SDK level: the API 31+ complexity
 * comparison, or the older quality and isActivePasswordSufficient calls. handleNotifications
 * combines the has-policy and sufficiency queries to decide which of the two notification ids to
 * show or cancel, and isCompliant reduces the same queries to one boolean.
 */
package com.welrerel.omadm.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;
import com.welrerel.omadm.omatree.Constants;

public class PolicyManager {
    private final static String TAG = "PolicyController";
    /**
     * Null when the app's activation status is false; the equality checks below then treat it as
     * not a work profile.
     */
    SecurityCheck.ActivationType activationType;
    /**
     * The app's own manager. In a work profile it addresses the profile, so the profile-level
     * checks read it.
     */
    DevicePolicyManager devicePolicyManager;
    /**
     * Set only for WORK_PROFILE on API 24+ and null otherwise. hasDevicePasswordPolicy reads a
     * null here as no device policy, and isDevicePasswordSufficient reads it as sufficient.
     */
    DevicePolicyManager parentDevicePolicyManager;
    ComponentName admin;
    Context context;

    public class Notice {
        public int type;
        public String title;
        public String message;
    }

    public enum NoticeType {
        WARNING,
        ERROR
    }

    /**
     * Resolves the activation type, admin component and managers once; they stay fixed for this
     * instance, so a change in provisioning state needs a new PolicyManager.
     */
    public PolicyManager(Context context) {
        this.context = context;

        activationType = SecurityCheck.getActivationType(context);

        admin = new ComponentName(context, DeviceAdminReceiver.class);

        devicePolicyManager = (DevicePolicyManager) context.getSystemService(
                Context.DEVICE_POLICY_SERVICE);

        // getParentProfileInstance exists only from API 24, so work profiles on older levels keep
        // a null parent manager.
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            parentDevicePolicyManager = devicePolicyManager.getParentProfileInstance(admin);
        }
    }

    /**
     * Removes the parent-password warning posted by showSetParentPasswordNotification; cancelling
     * an id with nothing posted has no effect, so this is called freely.
     */
    public void cancelSetParentPasswordNotification() {
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(Constants.NotificationIds.NOTIF_PARENT_PASS_INSUFF);
    }

    /**
     * Removes the warning posted by showSetPasswordNotification under its own id, independent of
     * the parent-password one.
     */
    public void cancelSetPasswordNotification() {
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(Constants.NotificationIds.NOTIF_PASS_INSUFF);
    }

    public SecurityCheck.ActivationType getActivationType() {
        return this.activationType;
    }

    /**
     * Brings both warning notifications in line with the current policy state. Example: in a work
     * profile with a sufficient device password and an insufficient profile password, the parent
     * warning is cancelled and the set-password warning is posted with the wp_2 strings. With no
     * policy at either level, both are cancelled.
     */
    public void handleNotifications() {
        boolean hasDPPP = hasDevicePasswordPolicy();
        boolean hasPPP = hasProfilePasswordPolicy();

        Logger2.debug(TAG, "has Device Policy: " + hasDPPP + ", profile: " + hasPPP, context);

        if(hasDPPP || hasPPP) {
            String title = null;
            String subtext = null;
            String text = null;

            // Only a work profile has a profile policy, so only WORK_PROFILE takes this branch.
            if(hasPPP) {
                // Both locks are checked because a work profile has its own lock besides the
                // parent device lock, and each maps to its own notification id.
                boolean isDeviceSufficient = this.isDevicePasswordSufficient();
                boolean isProfileSufficient = this.isProfilePasswordSufficient();
                Logger2.debug(TAG, "User has profile policy, device sufficiency: " + isDeviceSufficient + ", profile: " + isProfileSufficient, context);
                if(isDeviceSufficient) {
                    if (isProfileSufficient) {
                        // should be okay
                        cancelSetPasswordNotification();
                        cancelSetParentPasswordNotification();
                        return;
                    }
                    // Device password is fine but the profile password is not. 1002 is cancelled
                    // and 1001 is posted below.
                    cancelSetParentPasswordNotification();
                } else if(!isDeviceSufficient && isProfileSufficient) {
                    cancelSetPasswordNotification();
                    title = context.getString(R.string.warning_notif_wp_3_title);
                    subtext = context.getString(R.string.warning_notif_wp_3_title);
                    text = context.getString(R.string.warning_notif_wp_3_msg);
                    showSetParentPasswordNotification(title, subtext, text);
                    return;
                } else if(hasDPPP) {
                    title = context.getString(R.string.warning_notif_wp_3_title);
                    subtext = context.getString(R.string.warning_notif_wp_3_title);
                    text = context.getString(R.string.warning_notif_wp_3_msg);
                    showSetParentPasswordNotification(title, subtext, text);
                }

                // Reached whenever the profile password is insufficient, whatever the device
                // result; posts the profile-level warning.
                title = context.getString(R.string.warning_notif_wp_2_title);
                subtext = context.getString(R.string.warning_notif_wp_2_title);
                text = context.getString(R.string.warning_notif_wp_2_msg);
                showSetPasswordNotification(title, subtext, text);
            } else {
                Logger2.debug(TAG, "No profile policy...Only device", context);
                boolean isDeviceSufficient = this.isDevicePasswordSufficient();
                Logger2.debug(TAG, "Device policy sufficient: " + isDeviceSufficient, context);
                // Outside the profile branch only the device password matters. When it is
                // sufficient, both warnings are cleared, including any left over from an earlier
                // profile state.
                if(isDeviceSufficient) {
                    cancelSetPasswordNotification();
                    cancelSetParentPasswordNotification();
                    return;
                } else {
                    // Picks strings by activation type. STANDARD and DEVICE_OWNER fall through to
                    // the set-password notification, while WORK_PROFILE posts the parent-password
                    // one and returns, since only the device lock is short here.
                    switch(this.activationType) {
                        case STANDARD:
                            title = context.getString(R.string.warning_notif_standard_title);
                            subtext = context.getString(R.string.warning_notif_standard_title);
                            text = context.getString(R.string.warning_notif_standard_msg);
                            break;
                        case DEVICE_OWNER:
                            title = context.getString(R.string.warning_notif_do_title);
                            subtext = context.getString(R.string.warning_notif_do_title);
                            text = context.getString(R.string.warning_notif_do_msg);
                            break;
                        case WORK_PROFILE:
                            Logger2.debug(TAG, "showing notification for insufficient device policy only, profile mode", context);
                            title = context.getString(R.string.warning_notif_wp_1_title);
                            subtext = context.getString(R.string.warning_notif_wp_1_title);
                            text = context.getString(R.string.warning_notif_wp_1_msg);
                            showSetParentPasswordNotification(title, subtext, text);
                            return;
                        default: return;
                    }
                    showSetPasswordNotification(title, subtext, text);
                }
            }
        } else {
            // Neither level has a policy, so no warning applies.
            cancelSetPasswordNotification();
            cancelSetParentPasswordNotification();
        }
    }


    /**
     * A device policy exists when the required complexity is non-zero on API 31+, or, on earlier
     * levels, when the admin's required quality is not PASSWORD_QUALITY_UNSPECIFIED. In a work
     * profile the parent manager is asked instead, and a missing parent manager gives false.
     */
    public boolean hasDevicePasswordPolicy() {
        if (activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            boolean lenayYahanParent = true;
            if(parentDevicePolicyManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    lenayYahanParent = !(parentDevicePolicyManager.getRequiredPasswordComplexity() == 0);
                } else {
                    lenayYahanParent = parentDevicePolicyManager.getPasswordQuality(
                            admin) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
                }
                return lenayYahanParent;
            } else {
                return false;
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return !(devicePolicyManager.getRequiredPasswordComplexity() == 0);
            } else {
                return devicePolicyManager.getPasswordQuality(admin) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            }
        }
    }

    /**
     * Only a work profile can have a profile policy. On API 31+ it is read as the required
     * complexity of the app's own manager.
     */
    public boolean hasProfilePasswordPolicy() {
        // Below API 31, a work profile has a policy when the admin quality on the profile's own
        // manager is specified. Every other activation type returns false at all levels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            return !(devicePolicyManager.getRequiredPasswordComplexity() == 0);
        } else {
            if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
                return devicePolicyManager.getPasswordQuality(admin) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            } else {
                return false;
            }
        }
    }

    /**
     * In a work profile with a profile policy, only the profile password decides and the device
     * password is not consulted.
     */
    public boolean isCompliant() {
        boolean hasDPPP = hasDevicePasswordPolicy();
        boolean hasPPP = hasProfilePasswordPolicy();

        // No policy at either level counts as compliant.
        if (!hasDPPP && !hasPPP) { // means no polcy
            return true;
        } else if (!hasPPP || activationType != SecurityCheck.ActivationType.WORK_PROFILE) { // means no profile policy
            Logger2.trace(TAG, "No profile policy", context);
            boolean isDeviceSufficient = this.isDevicePasswordSufficient();
            Logger2.trace(TAG, "Is device password sufficient?: " + isDeviceSufficient, context);

            if (isDeviceSufficient) {
                Logger2.trace(TAG, "Returning true", context);
                return true;
            } else {
                Logger2.trace(TAG, "Returning true", context);
                return false;
            }
        } else {
            Logger2.trace(TAG, "there is a profile policy", context);
            // The device password is not consulted here even if a device policy exists. So this
            // can return true while handleNotifications still posts the parent warning for an
            // insufficient device lock.
            if (isProfilePasswordSufficient()) {
                return true;
            }
            return false;
        }
    }

    /**
     * True only when the admin's required quality equals PASSWORD_QUALITY_SOMETHING. It reads the
     * parent manager in a work profile and the app's manager otherwise, with no SDK-level branch.
     */
    public boolean isDevicePPQualitySomething() {
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            return parentDevicePolicyManager.getPasswordQuality(
                    admin) == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        } else {
            return devicePolicyManager.getPasswordQuality(
                    admin) == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        }
    }

    /**
     * On API 31+ compares current complexity with required complexity; earlier levels ask
     * isActivePasswordSufficient. Example: a current complexity of PASSWORD_COMPLEXITY_LOW against
     * a required PASSWORD_COMPLEXITY_MEDIUM gives false.
     */
    public boolean isDevicePasswordSufficient() {
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            // Without a parent manager the device lock cannot be read, so it is reported as
            // sufficient and no device warning results.
            if(parentDevicePolicyManager == null) {
                return true;
            }

            Logger2.debug(TAG, "WORK PROFILE", context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return parentDevicePolicyManager.getPasswordComplexity() >= parentDevicePolicyManager.getRequiredPasswordComplexity();
            } else {
                return parentDevicePolicyManager.isActivePasswordSufficient();
            }
        } else {
            Logger2.debug(TAG, "NOT A WORK PROFILE", context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return devicePolicyManager.getPasswordComplexity() >= devicePolicyManager.getRequiredPasswordComplexity();
            } else {
                return devicePolicyManager.isActivePasswordSufficient();
            }
        }
    }

    /**
     * Only a work profile has its own lock to check. Every other type returns true, so the profile
     * path never raises a warning there.
     */
    public boolean isProfilePasswordSufficient() {
        if(activationType == SecurityCheck.ActivationType.WORK_PROFILE) {
            Logger2.debug(TAG, "WORK PROFILE p", context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // devicePolicyManager is the profile instance here, so this measures the profile's
                // own lock rather than the device lock.
                return devicePolicyManager.getPasswordComplexity() >= devicePolicyManager.getRequiredPasswordComplexity();
            } else {
                return devicePolicyManager.isActivePasswordSufficient();
            }
        }

        return true;
    }

    /**
     * Callers in this class pass the same string as the first two arguments, so ticker and title
     * match. Tapping the notification opens the set-new-parent-profile-password screen.
     */
    public void showSetParentPasswordNotification(String textTicker, String contentTitle, String contentText) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Both notifications use request
        // code 0, but their differing intent actions keep the PendingIntents distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        nb.setContentIntent(contentIntent);
        nb.setTicker(contentTitle);
        nb.setContentTitle(textTicker);
        nb.setContentText(contentText);
        nb.setWhen(System.currentTimeMillis());
        // -1 is Notification.DEFAULT_ALL, which applies the default sound, vibration and lights.
        nb.setDefaults(-1);
        nb.setAutoCancel(false);
        nb.setSmallIcon(android.R.drawable.stat_sys_warning);
        // Repeated handleNotifications runs re-post the same id; only-alert-once keeps those
        // updates silent.
        nb.setOnlyAlertOnce(true);
        // Ongoing and not auto-cancelled, so it stays until cancelSetParentPasswordNotification
        // removes it.
        nb.setOngoing(true);
        Notification notification = nb.build();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(Constants.NotificationIds.NOTIF_PARENT_PASS_INSUFF, notification);
    }

    /**
     * Same notification as above, but it opens the ACTION_SET_NEW_PASSWORD screen for the current
     * user or profile and is posted under NOTIF_PASS_INSUFF, which cancelSetPasswordNotification
     * clears.
     */
    public void showSetPasswordNotification(String textTicker, String contentTitle, String contentText) {
        Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, context.getString(R.string.channel_default_id));
        nb.setContentIntent(contentIntent);
        nb.setTicker(contentTitle);
        nb.setContentTitle(textTicker);
        nb.setContentText(contentText);
        nb.setWhen(System.currentTimeMillis());
        nb.setDefaults(-1);
        nb.setAutoCancel(false);
        nb.setSmallIcon(android.R.drawable.stat_sys_warning);
        nb.setOnlyAlertOnce(true);
        nb.setOngoing(true);
        Notification notification = nb.build();

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(Constants.NotificationIds.NOTIF_PASS_INSUFF, notification);
    }
}

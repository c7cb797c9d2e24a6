package com.welrerel.omadm.omatree.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.welrerel.omadm.ActivationPreferences;
import com.welrerel.omadm.DeviceAdminReceiver;
import com.welrerel.omadm.R;
import com.welrerel.omadm.activities.DialogActivity;
import com.welrerel.omadm.activities.TokenAuthActivity;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadow.api.Shadow;

/**
 * The rules the ./TerminalSecurity jobs rest on, through the tree engine: complexity names, the
 * parent lock level, the reset-password token's status codes, and the password non-compliance
 * actions and their settings in a work profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TerminalSecurityRulesTest.RequiredComplexity.class)
public class TerminalSecurityRulesTest {
    /**
     * The platform keeps the required complexity and refuses an empty password while one is
     * required; Robolectric's manager does neither. The parent profile's instance keeps its own
     * required and current complexity.
     */
    @Implements(DevicePolicyManager.class)
    public static class RequiredComplexity extends ShadowDevicePolicyManager {
        private static int required, parentRequired, parentComplexity;
        private static DevicePolicyManager parent;
        @RealObject private DevicePolicyManager real;

        @Implementation
        protected void setRequiredPasswordComplexity(int complexity) {
            if (real == parent) parentRequired = complexity; else required = complexity;
        }

        @Implementation
        protected int getRequiredPasswordComplexity() {
            return real == parent ? parentRequired : required;
        }

        @Implementation
        protected int getPasswordComplexity() {
            return real == parent ? parentComplexity : super.getPasswordComplexity();
        }

        @Implementation
        protected DevicePolicyManager getParentProfileInstance(ComponentName admin) {
            if (parent == null)
                parent = Shadow.newInstance(DevicePolicyManager.class, new Class<?>[] {Context.class, IDevicePolicyManager.class},
                        new Object[] {RuntimeEnvironment.getApplication(), null});
            return parent;
        }

        @Implementation
        protected boolean resetPassword(String password, int flags) {
            return (getRequiredPasswordComplexity() == 0 || !password.isEmpty()) && super.resetPassword(password, flags);
        }

        public static void reset() {
            required = parentRequired = parentComplexity = 0;
            parent = null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final OmaTreeEngine engine = new OmaTreeEngine(app, null);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

    @Before
    public void deviceOwner() {
        // Robolectric calls no resetter of a test's own shadow
        RequiredComplexity.reset();
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    private int replace(String uri, String data) {
        return engine.ReplaceNode(new OmaTreeItem(uri, "chr", null, data));
    }

    private String get(String uri) throws Exception {
        OmaTreeItem item = engine.GetNode(uri);
        return item == null ? null : item.Data;
    }

    @Test
    public void complexityNamesAreSetAndReadBack() throws Exception {
        for (String name : new String[] {"HIGH", "MEDIUM", "LOW", "NONE"}) {
            assertEquals(200, replace("./TerminalSecurity/DeviceLock/Android12Policy", name));
            assertEquals(name, get("./TerminalSecurity/DeviceLock/Android12Policy"));
        }
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Android12Policy", "MEDIUM"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Android12Policy", "STRONG"));
        assertEquals("MEDIUM", get("./TerminalSecurity/DeviceLock/Android12Policy"));
        assertEquals(DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM, dpm.getRequiredPasswordComplexity());
    }

    @Test
    public void parentLockLevelSetsOrClearsThePasswordAndAnswersAFailedClear() throws Exception {
        String lock = "./TerminalSecurity/Parent/DeviceLock/";
        assertEquals(200, replace(lock + "LockCode", "1234"));
        assertEquals(200, replace(lock + "LockLevel", "1"));
        assertEquals("1234", shadowOf(dpm).getLastSetPassword());
        assertEquals(200, replace(lock + "LockLevel", "0"));
        assertEquals("", shadowOf(dpm).getLastSetPassword());
        // while a complexity is required, the password can't be cleared
        replace(lock + "Android12Policy", "LOW");
        assertEquals(500, replace(lock + "LockLevel", "0"));
    }

    @Test
    public void complianceIsReadBackInAWorkProfile() throws Exception {
        shadowOf(dpm).setDeviceOwner(null);
        shadowOf(dpm).setProfileOwner(admin);
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/Message", "Set a stronger password"));
        assertEquals("Set a stronger password", get("./TerminalSecurity/DeviceLock/Compliance/Message"));
    }

    @Test
    public void aChangedPasswordPostsTheNoticeOfTheModeAndClearsTheDevicesOnceItIsSet() throws Exception {
        new ActivationPreferences(app).setAppActivationStatus(true);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Intent changed = new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin);
        dpm.setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        shadowOf(dpm).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);

        // A device owner's weak password: the device owner's notice, not a work profile's.
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.warning_notif_do_title),
                shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(notifications).getNotification(1002));

        // In a work profile whose device and profile passwords are both weak, both notices show;
        // once the device password is strong enough, only the profile's stays.
        shadowOf(dpm).setDeviceOwner(null);
        shadowOf(dpm).setProfileOwner(admin);
        dpm.getParentProfileInstance(admin).setRequiredPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        RequiredComplexity.parentComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(1002));
        RequiredComplexity.parentComplexity = DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
        app.sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1002));
        assertEquals(app.getString(R.string.warning_notif_wp_2_title),
                shadowOf(notifications).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tokenStatusFollowsTheUsersAnswerAndTheToken() throws Exception {
        String status = "./TerminalSecurity/DeviceLock/Token/Status";
        assertEquals("407", get(status));
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);

        // Asked for a token: one is set and the user is asked to confirm it.
        assertEquals("212", get("./TerminalSecurity/DeviceLock/Token/Active"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification("ResetPasswordManager", 6326));
        assertEquals("212", get(status));

        // The user refuses on the confirmation screen.
        ActivityController<TokenAuthActivity> screen = Robolectric.buildActivity(TokenAuthActivity.class).setup();
        Intent confirm = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(confirm, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(notifications).getNotification("ResetPasswordManager", 6326));
        assertEquals("401", get(status));

        // Once the platform activates the token, it is reported and handed out.
        shadowOf(dpm).activateResetToken(admin);
        assertEquals("200", get(status));
        assertEquals(44, get("./TerminalSecurity/DeviceLock/Token/Active").length());
    }

    @Test
    public void nonComplianceHidesTheUserAppsOrAlertsAndComplianceShowsThemAgain() throws Exception {
        for (String name : new String[] {"com.example.mail", "com.example.blocked", "com.android.camera2"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = name;
            installed.applicationInfo.flags = name.startsWith("com.android") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        ActivationPreferences prefs = new ActivationPreferences(app);
        prefs.setAfwBlockingPolicyApps("com.example.blocked");
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/HiddenSystemApps", "com.android.camera2"));
        assertEquals("com.android.camera2", get("./TerminalSecurity/DeviceLock/Compliance/HiddenSystemApps"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/Action", "2"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Android12Policy", "HIGH"));

        // HIDE_APPS while the password is too weak: user apps and the saved system apps hidden.
        assertEquals(200, engine.ExecuteNode("./TerminalSecurity/DeviceLock/Compliance/Enforce"));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
        assertTrue(dpm.isApplicationHidden(admin, "com.android.camera2"));

        // ALERT: the apps come back, the blocked ones stay hidden, and the message is shown.
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/Action", "1"));
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/Message", "Set a stronger password"));
        assertEquals(200, engine.ExecuteNode("./TerminalSecurity/DeviceLock/Compliance/Enforce"));
        assertFalse(dpm.isApplicationHidden(admin, "com.example.mail"));
        assertFalse(dpm.isApplicationHidden(admin, "com.android.camera2"));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.blocked"));
        // the alert is shown from another thread
        Intent alert = null;
        for (int i = 0; i < 200 && (alert = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Set a stronger password", alert.getStringExtra("Message"));

        // HIDE_APPS again, until the user sets a strong enough password.
        assertEquals(200, replace("./TerminalSecurity/DeviceLock/Compliance/Action", "2"));
        assertEquals(200, engine.ExecuteNode("./TerminalSecurity/DeviceLock/Compliance/Enforce"));
        assertTrue(dpm.isApplicationHidden(admin, "com.example.mail"));
        shadowOf(dpm).setPasswordComplexity(DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dpm.isApplicationHidden(admin, "com.example.mail"));
    }
}

package com.welrerel.omadm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rules under ./Ext/DeviceOwnerPolicy's restriction window: the stored restriction keys, the
 * alarms RestrictionsScheduler sets from the stored times, and the receiver's window.
 */
@RunWith(RobolectricTestRunner.class)
public class RestrictionsScheduleTest {

    private Application context;
    private OmaTreeEngine engine;
    private UserManager userManager;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The scheduler is a process-wide singleton holding the AlarmManager of the application
        // that made it; each test has its own application.
        java.lang.reflect.Field instance = com.welrerel.omadm.RestrictionsScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(context, DeviceAdminReceiver.class));
        userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        engine = new OmaTreeEngine(context, null);
    }

    private int replace(String leaf, String data) {
        return engine.ReplaceNode(new OmaTreeItem("./Ext/DeviceOwnerPolicy/" + leaf, "chr", null, data));
    }

    private static String hhmm(Calendar calendar) {
        return String.format("%02d-%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    private List<String> alarmTimes() {
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            times.add(hhmm(at));
        }
        return times;
    }

    @Test
    public void restrictionKeysAreStoredWithTheirFlag() {
        assertEquals(200, replace("Restrictions/Fun", "1"));
        assertEquals(200, replace("Restrictions/ConfigWifi", "0"));
        assertEquals(200, replace("Restrictions/Fun", "0"));
        assertEquals("no_config_wifi0;no_fun0;", context.getSharedPreferences("DeviceOwnerPolicyRestrictions",
                Context.MODE_PRIVATE).getString("restriction_list", ""));
        assertEquals(401, replace("Restrictions/NoSuchRestriction", "1"));
    }

    @Test
    public void schedulerArmsTheStoredStartAndEndAndFollowsANewWindow() {
        assertEquals(200, replace("RestrictionsTime/Window", "09-00;17-45"));
        assertTrue(alarmTimes().containsAll(List.of("09-00", "17-45")));

        assertEquals(200, replace("RestrictionsTime/Window", "10-15;11-30"));
        assertEquals(List.of("10-15", "11-30"), alarmTimes().subList(0, 2).stream().sorted().toList());
        assertFalse(alarmTimes().contains("09-00"));
        assertEquals(401, replace("RestrictionsTime/Window", "09-00"));

        assertEquals(200, replace("RestrictionsTime/Window", "stop"));
        assertTrue(alarmTimes().isEmpty());
    }

    @Test
    public void theWindowAppliesStoredRestrictionsFromItsStartMinuteAndClearsThemOutside() {
        assertEquals(200, replace("Restrictions/Fun", "1"));
        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.MINUTE, 2);

        // The end alarm fires at the end minute: the stored restrictions are cleared.
        window(hhmm(now), hhmm(now));
        new RestrictionsScheduleAlarmReceiver().onReceive(context, new Intent());
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_FUN));

        // The start alarm fires in the start minute: they apply again.
        window(hhmm(now), hhmm(later));
        new RestrictionsScheduleAlarmReceiver().onReceive(context, new Intent());
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FUN));
    }

    private void window(String start, String end) {
        context.getSharedPreferences("RestrictionsSchedule", Context.MODE_PRIVATE).edit()
                .putString("restriction_start_time", start)
                .putString("restriction_end_time", end).commit();
    }
}

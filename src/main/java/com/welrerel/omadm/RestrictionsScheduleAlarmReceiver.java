/*
 * Applies or lifts the stored device-owner restrictions each time its alarm fires, depending on
 * whether the current time falls inside the stored daily window. It reads the window bounds and
 * the restriction list from two private preference files, builds today's start and end instants,
 * and compares the clock against them. Inside the window each restriction takes its stored on/off
 * flag. Outside it every listed restriction is set off, so the same receiver serves both the start
 * alarm and the end alarm.
 */
package com.welrerel.omadm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.nodes.ext.DeviceOwnerPolicy;

import java.util.Calendar;

public class RestrictionsScheduleAlarmReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = RestrictionsScheduleAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.f(TAG, "Received Alarm for restrictions scheduler!", context);

        SharedPreferences sp = context.getSharedPreferences("RestrictionsSchedule", Context.MODE_PRIVATE);
        // Times are stored as hour and minute joined by a dash, so "12-30" gives hour 12, minute
        // 30; unset keys fall back to a 12:30 to 15:00 window. A value without a dash leaves split
        // with one element, and reading index 1 then throws.
        String restrictionsStartTime = sp.getString("restriction_start_time", "12-30");
        String restrictionsEndTime = sp.getString("restriction_end_time", "15-00");

        int CALENDAR_HOUR_DAY_START = Integer.parseInt(restrictionsStartTime.split("-")[0]);
        int CALENDAR_MIN_DAY_START = Integer.parseInt(restrictionsStartTime.split("-")[1]);

        int CALENDAR_HOUR_DAY_END = Integer.parseInt(restrictionsEndTime.split("-")[0]);
        int CALENDAR_MIN_DAY_END = Integer.parseInt(restrictionsEndTime.split("-")[1]);

        Logger2.f(TAG, "Start at: " + CALENDAR_HOUR_DAY_START + ":" + CALENDAR_MIN_DAY_START, context);
        Logger2.f(TAG, "End at: " + CALENDAR_HOUR_DAY_END + ":" + CALENDAR_MIN_DAY_END, context);

        SharedPreferences policySP = context.getSharedPreferences("DeviceOwnerPolicyRestrictions", Context.MODE_PRIVATE);
        String restrictionString = policySP.getString("restriction_list", "");
        // Entries are separated by semicolons, and each is a restriction key followed by one flag
        // character.
        String[] restrictions = restrictionString.split(";");

        Calendar currentCalendar = Calendar.getInstance();
        // Each Calendar starts at now with hour and minute replaced and seconds cleared. Both bounds
        // are exclusive. A window with start after end, such as one crossing midnight, never counts
        // as inside.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        currentCalendar.setTimeInMillis(System.currentTimeMillis());

        boolean withinWorkHours = false;

        start.set(Calendar.HOUR_OF_DAY, CALENDAR_HOUR_DAY_START);
        start.set(Calendar.MINUTE, CALENDAR_MIN_DAY_START);

        end.set(Calendar.HOUR_OF_DAY, CALENDAR_HOUR_DAY_END);
        end.set(Calendar.MINUTE, CALENDAR_MIN_DAY_END);
        for (Calendar bound : new Calendar[] {start, end}) {
            bound.set(Calendar.SECOND, 0);
            bound.set(Calendar.MILLISECOND, 0);
        }

        if (currentCalendar.getTimeInMillis() > start.getTimeInMillis() && currentCalendar.getTimeInMillis() < end.getTimeInMillis()) {
            withinWorkHours = true;
        }

        Logger2.f(TAG, "Are we during work hours? "+withinWorkHours, context);

        for (String restriction : restrictions) {
            // An empty list yields a single empty entry
            if (restriction.isEmpty()) {
                continue;
            }
            // The last character is the flag and the rest is the key: "no_camera1" gives key
            // "no_camera" enabled, and "no_camera0" gives it disabled; only a trailing 1 counts as
            // enabled.
            String key = restriction.substring(0, restriction.length() - 1);
            if (withinWorkHours) {
                DeviceOwnerPolicy.SetRestriction(key, restriction.endsWith("1"), context);
                Logger2.f(TAG, "Set the restriction on schedule: "+restriction + " enabled? "+restriction.endsWith("1"), context);
            } else {
                DeviceOwnerPolicy.SetRestriction(key, false, context);
                Logger2.f(TAG, "Removing the restriction cuz out of work hours: "+restriction + " enabled? "+false, context);
            }
        }
    }
}

/*
 * Keeps one shared scheduler that arms two daily repeating wakeup alarms, one at the window start
 * and one at its end, both delivered to RestrictionsScheduleAlarmReceiver, which decides on each
 * firing whether restrictions apply. Window times come from the same RestrictionsSchedule
 * preferences the receiver reads and are reloaded on every start, so saving new times and calling
 * StartRestrictionsScheduler again re-arms both alarms. A start keeps its pending intents on the
 * instance, so a later stop on that instance cancels them directly; otherwise stop rebuilds
 * matching intents.
 */
package com.welrerel.omadm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.quavarel.util.Logger2;

import java.util.Calendar;

public class RestrictionsScheduler {
    private static final String TAG = RestrictionsScheduler.class.getSimpleName();
    private static RestrictionsScheduler instance = null;
    private AlarmManager alarmMgr = null;
    private PendingIntent alarmIntentStart = null;
    private PendingIntent alarmIntentEnd = null;
    /**
     * Window bounds as 24-hour hour and minute; the constructor's 7:30 and 17:30 values are
     * replaced at once by loadTimes.
     */
    int CALENDAR_HOUR_DAY_START;
    int CALENDAR_MIN_DAY_START;
    int CALENDAR_HOUR_DAY_END;
    int CALENDAR_MIN_DAY_END;

    private RestrictionsScheduler(Context context) {
        Logger2.d(TAG, "RestrictionScheduler():Inside constructor()", context);
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        CALENDAR_HOUR_DAY_START = 7;
        CALENDAR_MIN_DAY_START = 30;

        CALENDAR_HOUR_DAY_END = 17;
        CALENDAR_MIN_DAY_END = 30;

        loadTimes(context);
    }

    /**
     * Parses the start and end preferences into the four fields, using 12-30 and 15-00 when a key
     * is unset; "08-15" gives hour 8, minute 15.
     */
    private void loadTimes(Context context) {
        SharedPreferences sp = context.getSharedPreferences("RestrictionsSchedule", Context.MODE_PRIVATE);
        CALENDAR_HOUR_DAY_START = Integer.parseInt(sp.getString("restriction_start_time", "12-30").split("-")[0]);
        CALENDAR_MIN_DAY_START = Integer.parseInt(sp.getString("restriction_start_time", "12-30").split("-")[1]);

        CALENDAR_HOUR_DAY_END = Integer.parseInt(sp.getString("restriction_end_time", "15-00").split("-")[0]);
        CALENDAR_MIN_DAY_END = Integer.parseInt(sp.getString("restriction_end_time", "15-00").split("-")[1]);

        Logger2.e(TAG, "Restrictions scheduler SH-SM;EH-EM = " + CALENDAR_HOUR_DAY_START + "-" + CALENDAR_MIN_DAY_START + ";" + CALENDAR_HOUR_DAY_END + "-" + CALENDAR_MIN_DAY_END);
    }

    /**
     * Times are read when the instance is created and again by each StartRestrictionsScheduler.
     */
    public static RestrictionsScheduler getInstance(Context context) {
        Logger2.d(TAG, "Restrictions Scheduler():getInstance()", context);
        if (instance == null) {
            instance = new RestrictionsScheduler(context);
        } else {
            Logger2.d(TAG, "\n--- will return the Restriction scheduler with the following values:----", context);
            Logger2.d(TAG, "Restriction Scheduler starts at " + instance.CALENDAR_HOUR_DAY_START + ":" + instance.CALENDAR_MIN_DAY_START, context);
            Logger2.d(TAG, "Restriction Scheduler ends at " + instance.CALENDAR_HOUR_DAY_END + ":" + instance.CALENDAR_MIN_DAY_END, context);
        }
        return instance;
    }

    public static boolean isScheduled(Context context) {
        Logger2.f(TAG, "Checking if scheduler is already running!", context);
        Intent intent = new Intent(context, RestrictionsScheduleAlarmReceiver.class);
        boolean isRunning = false;

        // FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates one,
        // so this tests only for the start intent with request code 0.
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            isRunning = true;
        }
        Logger2.f(TAG, isRunning ? "scheduler is already running!" : "scheduler is NOT already running!", context);
        return isRunning;
    }

    public void StartRestrictionsScheduler(Context context) {
        Logger2.f(TAG, "Starting scheduler", context);
        loadTimes(context);
        alarmIntentStart = PendingIntent.getBroadcast(context, 0, new Intent(context, RestrictionsScheduleAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        // A distinct request code keeps the end alarm from replacing the start alarm
        alarmIntentEnd = PendingIntent.getBroadcast(context, 1, new Intent(context, RestrictionsScheduleAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        //Restriction Start
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The alarm keeps today's date and the current seconds and milliseconds, with only hour
        // and minute replaced. If that instant has already passed, AlarmManager delivers the first
        // alarm right away and then once per INTERVAL_DAY.
        calendar.set(Calendar.HOUR_OF_DAY, CALENDAR_HOUR_DAY_START);
        calendar.set(Calendar.MINUTE, CALENDAR_MIN_DAY_START);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), android.app.AlarmManager.INTERVAL_DAY, alarmIntentStart);
        //Restriction End
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(System.currentTimeMillis());
        calendarEnd.set(Calendar.HOUR_OF_DAY, CALENDAR_HOUR_DAY_END);
        // The end alarm is built the same way, so a 12:30 start and a 15:00 end give two alarms a
        // day at those times.
        calendarEnd.set(Calendar.MINUTE, CALENDAR_MIN_DAY_END);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendarEnd.getTimeInMillis(), android.app.AlarmManager.INTERVAL_DAY, alarmIntentEnd);

        Logger2.e(TAG, "Starting Restrictions scheduler SH-SM;EH-EM = " + calendar.get(Calendar.HOUR_OF_DAY) + "-" + calendar.get(Calendar.MINUTE) + ";" + calendarEnd.get(Calendar.HOUR_OF_DAY) + "-" + calendarEnd.get(Calendar.MINUTE));
    }

    public void StopRestrictionsScheduler(Context context) {
        // If the alarm has been set, cancel it.
        if (alarmMgr != null) {
            // The direct cancel needs both intents. They are cleared afterwards, so a second stop
            // takes the rebuild path.
            if (alarmIntentStart != null && alarmIntentEnd != null) {
                alarmMgr.cancel(alarmIntentStart);
                alarmMgr.cancel(alarmIntentEnd);
                alarmIntentStart = null;
                alarmIntentEnd = null;

                Logger2.f(TAG, "Restrictions Scheduler is Stopped!", context);
            }
            else{
                // Without stored intents, as in a fresh instance, stop depends on the start intent
                // still existing. Rebuilt intents with the same component and request codes match
                // the registered ones, which is what AlarmManager.cancel compares.
                if (!isScheduled(context)) {
                    return;
                }

                Intent intent = new Intent(context, RestrictionsScheduleAlarmReceiver.class);
                alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                alarmMgr.cancel(PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE));
                Logger2.f(TAG, "Scheduler is Stopped!", context);
            }
        }
    }
}

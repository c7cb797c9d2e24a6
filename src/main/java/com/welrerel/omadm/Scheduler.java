/*
 * Keeps one shared scheduler that arms a repeating wakeup alarm for SchedulerAlarmReceiver. The
 * first firing falls at an hour and minute picked at random when the instance is created, and
 * later firings repeat every scheduler_period_min minutes. isScheduled and stopScheduler rebuild
 * the same PendingIntent, request code 0 for the receiver, to find or cancel the alarm when this
 * instance did not create it.
 */
package com.welrerel.omadm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.quavarel.util.Logger2;

import java.util.Calendar;
import java.util.Random;

public class Scheduler {
    /*
    Scheduler is a Singleton
    */
    private static final String TAG = Scheduler.class.getSimpleName();
    private static Scheduler instance = null;
    private AlarmManager alarmMgr = null;
    private PendingIntent alarmIntent = null;
    int CALENDAR_HOUR_DAY;
    int CALENDAR_MIN_DAY;
    int PERIOD_IN_MIN;

    private Scheduler(Context context) {
        Logger2.d(TAG, "Scheduler():Inside constructor()", context);
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        CALENDAR_HOUR_DAY = 7;
        CALENDAR_MIN_DAY = 30;
        // The random pick replaces the 7:30 default, giving hour 1 to 23 and minute 0 to 59, fixed
        // for the life of the instance.
        CALENDAR_HOUR_DAY = getRandomNumberInRange(1, 23);
        CALENDAR_MIN_DAY = getRandomNumberInRange(0, 59);
        PERIOD_IN_MIN = context.getResources().getInteger(R.integer.scheduler_period_min);
    }

    public static Scheduler getInstance(Context context) {
        Logger2.d(TAG, "Scheduler():getInstance()", context);
        if (instance == null) {
            instance = new Scheduler(context);
        } else {
            Logger2.d(TAG, "\n--- will return the scheduler with the following values:----", context);
            Logger2.d(TAG, "Scheduler starts at " + instance.CALENDAR_HOUR_DAY + ":" + instance.CALENDAR_MIN_DAY, context);
            Logger2.d(TAG, "Scheduler repeats every " + instance.PERIOD_IN_MIN + " min", context);
        }
        return instance;
    }

    private static int getRandomNumberInRange(int min, int max) {

        if (min > max) {
            int temp = max;
            max = min;
            min = temp;
        }
        Random r = new Random();
        // Both bounds are inclusive and reversed bounds are swapped: (1, 23) calls nextInt(23),
        // which gives 0 to 22, then adds 1.
        return r.nextInt((max - min) + 1) + min;
    }

    public static boolean isScheduled(Context context) {
        Logger2.f(TAG, "Checking if scheduler is already running!", context);
        Intent intent = new Intent(context, SchedulerAlarmReceiver.class);
        boolean isRunning = false;
        // FLAG_NO_CREATE only looks up an existing matching PendingIntent and returns null rather
        // than creating one.
        if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            isRunning = true;
        }
        Logger2.f(TAG, isRunning ? "scheduler is already running!" : "scheduler is NOT already running!", context);
        return isRunning;
    }

    public void startScheduler(Context context) {
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, SchedulerAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, CALENDAR_HOUR_DAY);
        calendar.set(Calendar.MINUTE, CALENDAR_MIN_DAY);
        // The interval is in milliseconds: a period of 15 minutes gives 60000 * 15 = 900000. A
        // first trigger time that has already passed today fires at once.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000 * PERIOD_IN_MIN, alarmIntent);

    }

    public void stopScheduler(Context context) {
        // If the alarm has been set, cancel it.
        if (alarmMgr != null) {
            if (alarmIntent != null) {
                alarmMgr.cancel(alarmIntent);
                alarmIntent = null;
            }
            else{
                // With no stored intent, stop returns early when no matching PendingIntent exists,
                // and nothing is logged.
                if (!isScheduled(context)) {
                    return;
                }

                Intent intent = new Intent(context, SchedulerAlarmReceiver.class);
                alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            Logger2.f(TAG, "Scheduler is Stopped!", context);
        }
    }
}

package es.zennotix.filter.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * AlarmScheduler facilitates scheduling of alarms using the appropriate
 * AlarmManager method based on device API. Alarms are scheduled from
 * user-specified parameters.
 * <p/>
 */
public class AlarmScheduler {
    private String tag = AlarmScheduler.class.getSimpleName();
    private final Context context;

    private AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Below KitKat a daily repeating alarm is used, so receivers only reschedule on KitKat and
     * later. API 23+ may fire in Doze.
     */
    private void scheduleAlarm(long triggerAt, PendingIntent operation) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(tag, "API is >= 23, invoking setExactAndAllowWhileIdle");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    triggerAt, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d(tag, "API is KitKat or Lollipop, invoking setExact");
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    triggerAt, operation);
        } else {
            Log.d(tag, "API is older than KitKat, invoking setRepeating");
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    triggerAt, AlarmManager.INTERVAL_DAY, operation);
        }
    }

    /**
     * Cancels the currently scheduled start time.
     */
    public void cancelStart() {
        Log.d(tag, "cancelStart");
        // The action and request code 0 must match those used in scheduleStart. Otherwise the
        // PendingIntent does not match and nothing is cancelled.
        final Intent intent = new Intent("android.dimly.SCHEDULED_START");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        alarmManager.cancel(pi);
    }

    /**
     * Schedules the start alarm for the specified hour and minute, set for the
     * current day of year.
     * If this time has already passed, sets for the following
     * day.
     */
    public void scheduleStart(int hourOfDay, int minute) {
        Calendar calOn = Calendar.getInstance();
        calOn.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calOn.set(Calendar.MINUTE, minute);
        // Milliseconds are left as the current value, so the trigger can fall up to a second after
        // the minute.
        calOn.set(Calendar.SECOND, 0);

        // If time has already passed, schedule for following day
        long triggerAt = calOn.getTimeInMillis();
        // A time earlier today moves one day ahead, 86,400,000 ms. The alarm is therefore never
        // set in the past.
        if (triggerAt < System.currentTimeMillis()) {
            triggerAt += AlarmManager.INTERVAL_DAY;
        }

        // Schedule start alarm
        Intent startIntent = new Intent("android.dimly.SCHEDULED_START");
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0,
                startIntent, 0);
        scheduleAlarm(triggerAt, startPendingIntent);
    }

    /**
     * Cancels the currently scheduled end time.
     */
    public void cancelStop() {
        Log.d(tag, "cancelStop");
        // Must match the action and request code 0 used in scheduleStop for the cancel to find the
        // alarm.
        final Intent intent = new Intent("android.dimly.SCHEDULED_STOP");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                intent, 0);
        alarmManager.cancel(pi);
    }

    /**
     * Schedules the end alarm for the specified hour and minute, set for the
     * current day of year.
     * If this time has already passed, sets for the following
     * day.
     */
    public void scheduleStop(int hourOfDay, int minute) {
        Calendar calOff = Calendar.getInstance();
        calOff.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calOff.set(Calendar.MINUTE, minute);
        calOff.set(Calendar.SECOND, 0);

        // If time has already passed, schedule for following day
        long triggerAt = calOff.getTimeInMillis();
        // A time earlier today moves to tomorrow, as for the start alarm.
        if (triggerAt < System.currentTimeMillis()) {
            triggerAt += AlarmManager.INTERVAL_DAY;
        }

        // Schedule end alarm
        final Intent stopIntent = new Intent("android.dimly.SCHEDULED_STOP");
        PendingIntent stopPendingIntent = PendingIntent
                .getBroadcast(context, 0, stopIntent, 0);
        scheduleAlarm(triggerAt, stopPendingIntent);
    }
}

/*
 * Schedules and cancels a daily alarm that broadcasts ACTION_SCHEDULED_TURN_OFF. The constructor
 * builds the alarm PendingIntent once. setOffTimer cancels earlier alarms before it schedules, so
 * only one daily alarm of this kind stays registered.
 */
package es.zennotix.filter.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import static es.zennotix.filter.util.Constants.ACTION_SCHEDULED_TURN_OFF;
import static es.zennotix.filter.util.Constants.ACTION_TURN_OFF;

public class DimlyTimer {

    // Class
    private String TAG = DimlyTimer.class.getSimpleName();

    // Fields
    private final Context ctx;

    // Intents
    private Intent intent;

    // Alarm
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;

    public DimlyTimer(Context ctxt) {

        ctx = ctxt;

        intent = new Intent(ACTION_SCHEDULED_TURN_OFF);
        // Request code 0 and no flags return the same PendingIntent for this action on every call,
        // which is what lets cancel find the alarm later.
        alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

    }

    public void cancelOffTimer() {
        if(alarmManager != null) {
            Log.d(TAG, "cancelOffTimer");
            alarmManager.cancel(alarmIntent);
        }

        // Also cancels any alarm set on an ACTION_TURN_OFF broadcast with request code 0.
        Intent offIntent = new Intent(ACTION_TURN_OFF);
        PendingIntent earlyTurnOffIntent = PendingIntent.getBroadcast(ctx, 0, offIntent, 0);
        alarmManager.cancel(earlyTurnOffIntent);
    }

    public Calendar setOffTimer(int hour, int minute) {

        cancelOffTimer();

        // Uses today's date with the given hour and minute and seconds set to zero. For example,
        // hour 23 and minute 0 give 23:00:00 today, repeating every 24 hours.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

        Log.d(TAG, String.format("Off set for %s", cal.getTime()));

        return cal;

    }

}

/*
 * Reacts to three broadcast actions: an override that rewrites the persisted "progress"
 * preference, and scheduled start and stop alarms that start or stop DimlyService. Each branch
 * reads the default shared preferences. On KitKat and later the start and stop branches also
 * re-arm their own alarm through AlarmScheduler. There AlarmScheduler books a one-shot exact alarm
 * rather than a daily repeating one, so each firing must book the next.
 */
package es.zennotix.filter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import es.zennotix.filter.DimlyService;
import es.zennotix.filter.util.AlarmScheduler;

import static es.zennotix.filter.util.Constants.DEFAULT_PROGRESS;
import static es.zennotix.filter.util.Constants.MAXIMUM_VALUE;

/**
 * ActionReceiver handles progress overrides as well as the scheduled start
 * and stop alarms set by AlarmScheduler.
 *
 */
public class ActionReceiver extends BroadcastReceiver {
    private String tag = ActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // We received some intent
        String action = intent.getAction();
        Log.d(tag, "Received intent action: " + action);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (action.equals("android.dimly.OVERRIDE")) {
            // New progress coming in to override the persisted value
            int progress = MAXIMUM_VALUE; // Default max
            if (intent.hasExtra("progress")) {
                progress = intent.getIntExtra("progress", DEFAULT_PROGRESS);

                // Factor in minimum brightness
                int min = preferences.getInt("min_brightness", 0);
                // For example, a supplied progress of 50 with min_brightness 20 stores 30, while a
                // progress of 10 with the same minimum becomes -10 and is clamped to 0.
                progress -= min;

                // Keep within the brightness range
                progress = Math.max(0, Math.min(progress, MAXIMUM_VALUE));
            }

            Log.d(tag, "Overriding persisted progress with value: " + progress);
            // apply() writes asynchronously; the new value is seen by whatever reads the
            // "progress" preference next.
            preferences.edit().putInt("progress", progress).apply();
        } else if (action.equals("android.dimly.SCHEDULED_START")) {
            final Intent serviceIntent = new Intent(context, DimlyService.class);

            // Start immediately
            boolean shouldStart = true;
            // From API 23 the service starts only if overlay permission is granted; on older
            // versions it always starts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                shouldStart = Settings.canDrawOverlays(context);
            }

            if (shouldStart) {
                context.startService(serviceIntent);
            }

            // Before KitKat AlarmScheduler uses setRepeating with a daily interval, so no manual
            // rescheduling is needed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Schedule the next start manually
                Log.d(tag, "Manually setting repeating start action");

                // Missing time preferences default to 0:00, and scheduleStart moves a time already
                // past to the following day.
                int startHour = preferences.getInt("on_timer_hour", 0);
                int startMinute = preferences.getInt("on_timer_minute", 0);
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                alarmScheduler.scheduleStart(startHour, startMinute);
            }
        } else if (action.equals("android.dimly.SCHEDULED_STOP")) {
            // Stop immediately
            Intent serviceIntent = new Intent(context, DimlyService.class);
            // Stopping is unconditional; overlay permission plays no part here.
            context.stopService(serviceIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Schedule the next stop manually
                Log.d(tag, "Manually setting repeating stop action");

                int endHour = preferences.getInt("off_timer_hour", 0);
                int endMinute = preferences.getInt("off_timer_minute", 0);
                AlarmScheduler alarmScheduler = new AlarmScheduler(context);
                alarmScheduler.scheduleStop(endHour, endMinute);
            }
        }
    }
}

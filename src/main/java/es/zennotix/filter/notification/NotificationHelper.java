/*
 * Builds the status bar notifications for three states: running, stopped, and stopped by the
 * timer. Tapping any of them opens MainActivity through a shared content intent. Only the running
 * one adds an exit action, which sends an "android.dimly.TURN_OFF" broadcast. Each PendingIntent
 * uses request code 0 with FLAG_UPDATE_CURRENT, so repeated calls reuse one pending intent per
 * kind and refresh it instead of creating new ones.
 */
package es.zennotix.filter.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import es.zennotix.filter.MainActivity;
import es.zennotix.filter.R;

public class NotificationHelper {

    public static Notification createRunningNotification(Context context) {

        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.stat_running_title))
                .setContentText(context.getString(R.string.stat_running_text))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_brightness_6_white_18dp)
                .setContentIntent(createContentIntent(context))
                .addAction(R.drawable.ic_power_settings_new_white_18dp,
                        context.getString(R.string.stat_action_exit),
                        createExitIntent(context))
                .build();

    }

    /**
     * Ongoing keeps it from being swiped away, while auto-cancel still removes it when tapped.
     */
    public static Notification createStoppedNotification(Context context) {
        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.stat_stopped_title))
                .setContentText(context.getString(R.string.stat_stopped_text))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                .setContentIntent(createContentIntent(context))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build();

    }

    /**
     * Unlike the other two, this one is not ongoing, so the user can swipe it away, and it keeps
     * the default priority.
     */
    public static Notification createTimerStoppedNotification(Context context) {
        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.stat_stopped_by_timer_title))
                .setContentText(context.getString(R.string.stat_stopped_text))
                .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                .setContentIntent(createContentIntent(context))
                .setAutoCancel(true)
                .build();

    }

    private static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Keeps the activity opened from the notification out of the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent createExitIntent(Context context) {
        Intent intent = new Intent("android.dimly.TURN_OFF");
        return PendingIntent.getBroadcast(context, 0,
                                          intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}

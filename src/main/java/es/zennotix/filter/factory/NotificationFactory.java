/*
 * Builds the notifications shown while the screen filter runs, after it stops, and after a
 * scheduled stop. All three reuse one launcher PendingIntent that reopens MainActivity on tap. The
 * running one also has an exit action that broadcasts ACTION_TURN_OFF. No state is kept, so each
 * call returns a fresh Notification for the caller to post.
 */
package es.zennotix.filter.factory;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import es.zennotix.filter.MainActivity;
import es.zennotix.filter.R;

import static es.zennotix.filter.util.Constants.ACTION_TURN_OFF;

public class NotificationFactory {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls resolve to the same system
     * PendingIntent, which is updated in place rather than duplicated.
     */
    private static PendingIntent getAppStartPendingIntent(Context c) {
        Intent startTemp = new Intent(c, MainActivity.class);
        startTemp.setAction(Intent.ACTION_MAIN);
        startTemp.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(c, 0, startTemp, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The intent names no component, so it reaches whatever receiver listens for ACTION_TURN_OFF;
     * DimlyTimer builds a matching PendingIntent to cancel alarms.
     */
    private static PendingIntent getAppStopPendingIntent(Context c) {
        return PendingIntent.getBroadcast(c, 0, new Intent(ACTION_TURN_OFF), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Notification getNotification(Context c) {
        return new NotificationCompat.Builder(c)
                .setContentTitle(c.getString(R.string.stat_running_title))
                .setContentText(c.getString(R.string.stat_running_text))
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setSmallIcon(R.drawable.ic_brightness_6_white_18dp)
                .setContentIntent(getAppStartPendingIntent(c))
                .addAction(R.drawable.ic_power_settings_new_white_18dp, c.getString(R.string.stat_action_exit), getAppStopPendingIntent(c))
                .build();
    }

    /**
     * Ongoing keeps it from being swiped away, auto-cancel removes it once tapped, and secret
     * visibility hides it on the lock screen.
     */
    public static Notification getStickyNotification(Context c) {
        return new NotificationCompat.Builder(c)
                .setContentTitle(c.getString(R.string.stat_stopped_title))
                .setContentText(c.getString(R.string.stat_stopped_text))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                .setContentIntent(getAppStartPendingIntent(c))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .build();
    }

    /**
     * Unlike the other two, this one is not ongoing and sets no lock-screen visibility, so the
     * user can swipe it away.
     */
    public static Notification getTimerNotification(Context c) {
        return new NotificationCompat.Builder(c)
                .setContentTitle(c.getString(R.string.stat_stopped_by_timer_title))
                .setContentText(c.getString(R.string.stat_stopped_text))
                .setSmallIcon(R.drawable.ic_brightness_4_white_18dp)
                .setContentIntent(getAppStartPendingIntent(c))
                .setAutoCancel(true)
                .build();
    }
}

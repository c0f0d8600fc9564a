/*
 * Checks the controls that act on a running filter from outside the activity: the exit action on
 * the notification and the pause, resume and turn-off broadcasts.
 */
package es.zennotix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

public class NotificationActionsTest extends AppTestBase {

    @Test
    public void exitActionTurnsTheFilterOff() throws Exception {
        startMain();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Action exit = shadowOf(manager).getNotification(88).actions[0];
        assertEquals(app.getString(R.string.stat_action_exit), exit.title);
        // Sends the action's PendingIntent; idle() then lets the service act and be destroyed,
        // which removes the overlay and the notification.
        exit.actionIntent.send();
        idle();
        assertNull(overlay());
        assertNull(notificationTitle());
    }

    @Test
    public void pauseResumeAndTurnOffReachTheService() {
        startMain();
        // Pause only removes the overlay, so resume can bring it back; turn-off then removes it
        // again.
        app.sendBroadcast(new Intent("android.dimly.PAUSE"));
        idle();
        assertNull(overlay());
        app.sendBroadcast(new Intent("android.dimly.RESUME"));
        idle();
        assertNotNull(overlay());
        app.sendBroadcast(new Intent("android.dimly.TURN_OFF"));
        idle();
        assertNull(overlay());
    }
}

/*
 * Base for the Robolectric tests. It holds the application, its default preferences and the
 * service's own preference file, and it drives DimlyService by hand so that start and stop
 * requests made by app code take effect. Tests call idle() after each action. idle() drains the
 * main looper, delivers each queued start intent to one service controller, and destroys that
 * controller once a stop is seen. The query helpers then read the overlay window, its layer
 * colours and backlight, the notification posted under id 88, and dialog fragments by tag.
 */
package es.zennotix.filter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the app as the system does: the main looper, and DimlyService started, fed and destroyed
 * as the app's own calls ask.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    protected final SharedPreferences servicePrefs =
            app.getSharedPreferences("dimlyservice_prefs", Context.MODE_PRIVATE);
    /**
     * Null while no service runs. idle() creates it on the first start intent and clears it after
     * destroy, so one instance receives every later command, as on a device.
     */
    protected ServiceController<DimlyService> service;

    protected void idle() {
        // Runs posted work first so that start or stop requests the app makes from handlers are
        // queued before the loop below reads them.
        ShadowLooper.idleMainLooper();
        ShadowApplication system = shadowOf(app);
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DimlyService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        // Only one stop request is taken from the queue per call; a stopSelf from inside the
        // service is caught through isStoppedBySelf instead.
        boolean stopped = system.getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        // Runs what the service posted while starting or being destroyed, such as adding or
        // removing the overlay window.
        ShadowLooper.idleMainLooper();
    }

    /** MainActivity as the launcher starts it, the overlay permission granted. */
    protected MainActivity startMain() {
        // Without this, MainActivity asks for the overlay permission instead of going on to start
        // the service.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Opens the settings from the slider's extra controls. */
    protected SettingsFragment openSettings(MainActivity activity) {
        activity.findViewById(R.id.expand_more_button).performClick();
        activity.findViewById(R.id.settings_button).performClick();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns the first window of type TYPE_SYSTEM_OVERLAY, or null when none is attached.
     * overlayColor and windowBrightness call through it and so need the overlay shown.
     */
    protected View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    /**
     * The background must be a LayerDrawable whose layer with this id is a GradientDrawable; the
     * default colour of that layer is returned.
     */
    protected int overlayColor(int layerId) {
        LayerDrawable layers = (LayerDrawable) overlay().getBackground();
        return ((GradientDrawable) layers.findDrawableByLayerId(layerId)).getColor().getDefaultColor();
    }

    protected float windowBrightness() {
        return ((WindowManager.LayoutParams) overlay().getLayoutParams()).screenBrightness;
    }

    protected String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives null when no notification with id 88 is posted, so tests can assert that it was
        // removed.
        Notification notification = shadowOf(manager).getNotification(88);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    protected DialogFragment dialog(android.app.Activity activity, String tag) {
        // Runs queued fragment transactions so that a dialog fragment shown just before can be
        // found by its tag.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}

/*
 * Tests SettingsFragment as opened from MainActivity, with the service running, and checks both
 * the stored preferences and what reaches the service. Preferences are driven through their
 * listeners with click and change, and dialogs are found by tag once pending transactions have
 * run. The brightness dialogs preview on the overlay and store only on OK. The shake and sticky
 * settings are copied to the service's own preference file. The timer settings add or remove
 * alarms, and firing those alarms starts or stops the service.
 */
package es.zennotix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Calendar;

import es.zennotix.filter.util.Util;

public class SettingsFragmentTest extends AppTestBase {

    /**
     * Calls the click listener directly, rather than clicking a row in the list.
     */
    private void click(SettingsFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Passes the new value to the change listener alone, as if the user had picked it; the
     * assertions show what is kept.
     */
    private void change(SettingsFragment settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void minimumBrightnessPreviewsWarnsBelow25AndSavesOnlyOnOk() {
        MainActivity activity = startMain();
        SettingsFragment settings = openSettings(activity);
        click(settings, "pref_min_brightness");
        AlertDialog dialog = (AlertDialog) dialog(activity, "fragment_min_brightness").getDialog();
        SeekBar bar = dialog.findViewById(R.id.seekbar);
        // The minimum dialog previews the bar's progress directly, so 40 gives
        // calculateBrightness(40).
        bar.setProgress(40);
        idle();
        assertEquals(Util.calculateBrightness(40).getColor(), overlayColor(R.id.item_black_color));

        // The first try below 25 is held at 25 and shows the low-brightness warning.
        bar.setProgress(10);
        assertEquals(25, bar.getProgress());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.info_brightness_low), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once the warning has been accepted, the same value 10 is allowed.
        bar.setProgress(10);
        assertEquals(10, bar.getProgress());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, prefs.getInt("min_brightness", -1));

        click(settings, "pref_min_brightness");
        dialog = (AlertDialog) dialog(activity, "fragment_min_brightness").getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(90);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(10, prefs.getInt("min_brightness", -1));
    }

    @Test
    public void maximumBrightnessPreviewsAndOkSavesAndTellsTheService() {
        MainActivity activity = startMain();
        click(openSettings(activity), "pref_max_brightness");
        AlertDialog dialog = (AlertDialog) dialog(activity, "fragment_max_brightness").getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(100);
        idle();
        // The maximum dialog adds 255 to the bar, so progress 100 both previews and stores 355.
        assertEquals(Util.calculateBrightness(355).getBacklight(), windowBrightness(), 0.0001f);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(355, prefs.getInt("max_brightness", -1));
        // OK also copies the value into the service's dimlyservice_prefs file.
        assertEquals(355, servicePrefs.getInt("max_brightness", -1));
    }

    @Test
    public void shakeAndStickySettingsReachTheServiceAndShakesRestoreMaximum() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registered before startMain so the sensor already exists when the service starts.
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = startMain();
        SettingsFragment settings = openSettings(activity);
        // The list value "3" arrives in the service prefs as the integer 3, and the summary names
        // three shakes.
        change(settings, "pref_shake_override", "3");
        change(settings, "pref_sticky_notification", true);
        idle();
        assertEquals(3, servicePrefs.getInt("brightness_restore", -1));
        assertEquals("High (3 shakes)", settings.findPreference("pref_shake_override").getSummary());
        activity.onBackPressed();
        idle();
        SeekBar slider = activity.findViewById(R.id.seekbar_main);
        // The slider is set to 0 so that a restore to the maximum can be told apart.
        slider.setProgress(0);
        idle();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // One reading seeds, the next arms, then each reading that moves two axes is a shake
        for (int reading = 0; reading < 5; reading++) {
            // Five readings are exactly enough for the three shakes that sensitivity 3 needs.
            float value = reading % 2 * 10f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {value, value, 0}).build());
        }
        idle();
        // The restore sets the slider to its maximum, and the window backlight follows for value
        // 325.
        assertEquals(slider.getMax(), slider.getProgress());
        assertEquals(Util.calculateBrightness(325).getBacklight(), windowBrightness(), 0.0001f);

        activity.findViewById(R.id.quit_button).performClick();
        idle();
        // With the sticky notification on, quitting still leaves a notification, now titled
        // stat_stopped_title.
        assertEquals(app.getString(R.string.stat_stopped_title), notificationTitle());
    }

    @Test
    public void timersScheduleAndFireTheServiceStartAndStop() {
        MainActivity activity = startMain();
        SettingsFragment settings = openSettings(activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Enabling the start timer books one alarm, and disabling it cancels every scheduled
        // alarm.
        change(settings, "pref_on_timer", true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        change(settings, "pref_on_timer", false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        click(settings, "pref_off_timer_time");
        TimePickerDialog picker = (TimePickerDialog) dialog(activity, "timePicker").getDialog();
        // Picking 6:30 and pressing OK turns the stop timer on, stores the hour and puts the
        // formatted time in its title.
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CheckBoxPreference offTimer = (CheckBoxPreference) settings.findPreference("pref_off_timer");
        assertTrue(offTimer.isChecked());
        assertEquals(6, prefs.getInt("off_timer_hour", -1));
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 6);
        time.set(Calendar.MINUTE, 30);
        assertEquals(app.getString(R.string.pref_stop_timer_title, Util.getFormattedTime(app, time)),
                offTimer.getTitle());

        ShadowAlarmManager.ScheduledAlarm stop = alarms.peekNextScheduledAlarm();
        time.setTimeInMillis(stop.getTriggerAtMs());
        // The stop alarm is booked for minute 30 of the picked time.
        assertEquals(30, time.get(Calendar.MINUTE));
        // Firing the stop removes the overlay, yet one alarm remains, booked again for the next
        // stop.
        fire(alarms, "android.dimly.SCHEDULED_STOP");
        assertNull(overlay());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Re-enabling the start timer and firing it brings the overlay back; both timers then hold
        // an alarm.
        change(settings, "pref_on_timer", true);
        fire(alarms, "android.dimly.SCHEDULED_START");
        assertNotNull(overlay());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    /** The alarm goes off: its broadcast reaches ActionReceiver, which books the next day. */
    private void fire(ShadowAlarmManager alarms, String action) {
        // Iterates over a copy because firing can book new alarms while the loop is running.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
            }
        }
        // Lets the service handle the start or stop that the receiver requested.
        idle();
    }
}

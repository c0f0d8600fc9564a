/*
 * Tests the rules behind the app: how a brightness value splits into overlay alpha and backlight,
 * when ShakeDetector broadcasts a restore, how an override intent is clamped and stored, and how a
 * stop time that has already passed today is scheduled.
 */
package es.zennotix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import es.zennotix.filter.object.Brightness;
import es.zennotix.filter.receiver.ActionReceiver;
import es.zennotix.filter.util.AlarmScheduler;
import es.zennotix.filter.util.ShakeDetector;
import es.zennotix.filter.util.Util;

public class RulesTest extends AppTestBase {

    @Test
    public void brightnessDimsUpToThePivotAndRaisesTheBacklightAbove() {
        // The black layer's alpha falls as the value rises: 255 at 0, 65 at 200 and 0 at 265. At
        // 200 the backlight is 0.04.
        Brightness dim = Util.calculateBrightness(200);
        assertEquals(65 << 24, dim.getColor());
        assertEquals(0.04f, dim.getBacklight(), 0.0001f);
        assertEquals(0xFF000000, Util.calculateBrightness(0).getColor());
        assertEquals(0, Util.calculateBrightness(265).getColor());

        // Above 265 the black layer stays clear and the backlight rises. 266 gives 11/255 and 510
        // gives full, which is the value less 255, over 255.
        Brightness bright = Util.calculateBrightness(266);
        assertEquals(0, bright.getColor());
        assertEquals(11 / 255f, bright.getBacklight(), 0.0001f);
        assertEquals(1f, Util.calculateBrightness(510).getBacklight(), 0.0001f);
    }

    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * A parity counter kept across calls, so that consecutive readings alternate between rest and
     * the movement even across separate shake calls.
     */
    private int swing;

    /** Sends readings that swing between rest and the given movement; returns the restores sent. */
    private int shake(ShakeDetector detector, int readings, float x, float y, float z) {
        for (int i = 0; i < readings; i++) {
            // This is 0 on even counts and 1 on odd counts, so readings alternate between zero and
            // the given vector.
            int on = swing++ % 2;
            detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {on * x, on * y, on * z}).build());
        }
        int restores = 0;
        // Counts and then clears RESTORE broadcasts, so each call reports only the ones its own
        // readings caused.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.dimly.RESTORE".equals(sent.getAction())) {
                restores++;
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return restores;
    }

    @Test
    public void shakesNeedTwoAxesAndTheSensitivityCountInQuickSuccession() {
        // Movement on one axis alone never counts, even over twenty readings.
        assertEquals(0, shake(new ShakeDetector(app, 3, 300), 20, 10, 0, 0));

        // Pairs of sensitivity and the number of shakes it needs. For example, at sensitivity 3,
        // four readings send nothing and the fifth sends one restore.
        int[][] modes = {{1, 10}, {2, 5}, {3, 3}};
        for (int[] mode : modes) {
            ShakeDetector detector = new ShakeDetector(app, mode[0], 300);
            swing = 0;
            // The first reading seeds the detector and the second arms it
            assertEquals(0, shake(detector, mode[1] + 1, 0, 10, 10));
            assertEquals(1, shake(detector, 1, 0, 10, 10));
        }

        ShakeDetector detector = new ShakeDetector(app, 3, 300);
        // A fresh detector given four x-and-z readings sends nothing, and one more reading after
        // 200 ms of main-looper time still sends none.
        assertEquals(0, shake(detector, 4, 10, 0, 10));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0, shake(detector, 1, 10, 0, 10));
    }

    /**
     * Sends OVERRIDE straight to ActionReceiver, with the extra only when one is given, and
     * returns the stored progress, or -1 if none is stored.
     */
    private int override(Integer progress) {
        Intent intent = new Intent("android.dimly.OVERRIDE");
        if (progress != null) {
            intent.putExtra("progress", progress);
        }
        new ActionReceiver().onReceive(app, intent);
        return prefs.getInt("progress", -1);
    }

    @Test
    public void overrideSubtractsTheMinimumAndStaysInRange() {
        prefs.edit().putInt("min_brightness", 50).apply();
        // With min_brightness 50: 300 stores 250; 20 would be -30 and stores 0; 600 stores the cap
        // of 510. With no extra, the stored value still reads 510.
        assertEquals(250, override(300));
        assertEquals(0, override(20));
        assertEquals(510, override(600));
        assertEquals(510, override(null));
    }

    @Test
    public void aPassedTimeIsBookedForTheNextDay() {
        Calendar time = Calendar.getInstance();
        // Sets a time one minute in the past, so today's slot has already passed.
        time.add(Calendar.MINUTE, -1);
        int hour = time.get(Calendar.HOUR_OF_DAY);
        int minute = time.get(Calendar.MINUTE);
        long now = System.currentTimeMillis();
        new AlarmScheduler(app).scheduleStop(hour, minute);

        long trigger = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(trigger > now);
        // The trigger lands within the next 24 hours, at the same hour and minute.
        assertTrue(trigger <= now + 86400000L);
        time.setTimeInMillis(trigger);
        assertEquals(hour, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, time.get(Calendar.MINUTE));
    }
}

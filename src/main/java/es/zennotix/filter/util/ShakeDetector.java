/*
 * Counts device shakes from accelerometer readings and broadcasts an "android.dimly.RESTORE"
 * intent carrying the stored progress once the count reaches the number set by the sensitivity
 * mode. Each reading is compared with the previous one, and it counts as a strong move when at
 * least two axes changed by more than delta. Within a run of strong moves, every move after the
 * first counts as a shake. A Handler clears the count if no shake follows within 200 ms. register
 * and unregister attach and detach the listener.
 */
package es.zennotix.filter.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

/**
 * Registers accelerometer and detects device shake events, broadcasting a
 * restore intent once enough consecutive shakes are counted.
 * <p/>
 */
public class ShakeDetector implements SensorEventListener {
    private static final String tag = ShakeDetector.class.getName();

    /**
     * Value sent as the "progress" extra of the restore broadcast; setRestoreProgress replaces it.
     */
    private int restoreProgress;

    /**
     * Previous and latest readings per axis; recordReadings shifts latest into previous before
     * storing the new values.
     */
    private float prevX;
    private float prevY;
    private float prevZ;
    private float lastX;
    private float lastY;
    private float lastZ;
    private int requiredShakes;
    private int shakeCount = 0;
    private Context context;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    /**
     * True until the first reading arrives, so that reading is copied into both slots and cannot
     * count as movement.
     */
    private boolean first = true;

    /**
     * Minimum change per axis between consecutive readings, in the accelerometer's units of m/s².
     */
    private final float delta = 4.0f;
    private final Intent restoreIntent;
    /**
     * Set by the first strong move of a run; only strong moves that follow it call onShake.
     */
    private boolean shaking = false;

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(tag, "Resetting count");
            shakeCount = 0;
        }
    };

    /**
     * Bound to the Looper of the constructing thread, so the reset runs there; a thread without a
     * Looper cannot construct this object.
     */
    private Handler handler = new Handler();

    public ShakeDetector(Context context, int shakeMode, int progress) {
        this.context = context;
        setSensitivity(shakeMode);
        this.restoreProgress = progress;

        // Common restore intent
        restoreIntent = new Intent();
        restoreIntent.setAction("android.dimly.RESTORE");

        // Look up accelerometer
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void recordReadings(float x, float y, float z) {
        if (first) {
            prevX = x;
            prevY = y;
            prevZ = z;
            first = false;
        } else {
            prevX = lastX;
            prevY = lastY;
            prevZ = lastZ;
        }
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    private boolean exceedsDelta() {
        final float diffX = Math.abs(prevX - lastX);
        final float diffY = Math.abs(prevY - lastY);
        final float diffZ = Math.abs(prevZ - lastZ);
        // && binds tighter than ||, so any two axes over the threshold suffice: a change of (5, 6,
        // 0) passes, while (5, 1, 1) does not.
        return diffX > delta && diffY > delta || diffX > delta
                && diffZ > delta || diffY > delta && diffZ > delta;
    }

    /**
     * Handles counting shakes and triggering restore.
     */
    private void onShake() {
        shakeCount++;

        Log.d(tag, "Shake #" + shakeCount);

        // Reset the count unless another shake follows shortly
        handler.removeCallbacks(resetRunnable);
        // Each shake pushes the reset another 200 ms out, so shakes must keep arriving at least
        // that often for the count to grow.
        handler.postDelayed(resetRunnable,
                200L);

        // If the number of consecutive shakes is right, restore brightness
        if (shakeCount == requiredShakes) {
            // The equality test fires once per run; further shakes push the count past
            // requiredShakes and do not rebroadcast until the count resets.
            Log.d(tag, "Restoring brightness");

            // Broadcast restore intent with progress extra
            restoreIntent.putExtra("progress",
                    restoreProgress);
            // The same Intent instance is reused, and putExtra overwrites the earlier "progress"
            // value.
            context.sendBroadcast(restoreIntent);
        }
    }

    public void register() {
        // Without a sensor service or an accelerometer, registering does nothing and no shakes are
        // ever counted.
        if (sensorManager == null || accelerometer == null) {
            return;
        }
        Log.d(tag, "Registering accelerometer");
        sensorManager.registerListener(this,
                accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Sets the number of required shakes based on the sensitivity mode.
     *
     * @param mode The shake sensitivity mode
     */
    public void setSensitivity(int mode) {
        // Default 5 shakes
        int shakes = 5;
        // Mode 1 needs 10 shakes and mode 3 needs 3; any other mode keeps the default of 5.
        switch (mode) {
            case 1:
                shakes = 10;
                break;
            case 3:
                shakes = 3;
                break;
            default:
                break;
        }

        this.requiredShakes = shakes;
    }

    public void unregister() {
        if (sensorManager == null) {
            return;
        }
        Log.d(tag, "Unregistering accelerometer");
        sensorManager.unregisterListener(this);
    }

    public void setRestoreProgress(int restoreProgress) {
        this.restoreProgress = restoreProgress;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        // Unused
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        recordReadings(sensorEvent.values[0], sensorEvent.values[1],
                sensorEvent.values[2]);
        // Three-state step: the first strong move only arms shaking, each further strong move is a
        // shake, and a weak move disarms until the next run.
        if (!shaking && exceedsDelta()) {
            shaking = true;
        } else if (shaking && exceedsDelta()) {
            onShake();
        } else if (shaking && !exceedsDelta()) {
            shaking = false;
        }
    }
}

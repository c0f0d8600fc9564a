/*
 * Keeps a full-screen translucent system overlay above other apps. The overlay's colour comes from
 * a black dimming layer and an optional blue-light layer, and the service can also lower the
 * window backlight. onCreate builds the overlay and registers one receiver, and each
 * onStartCommand or UPDATE/RESTORE broadcast runs updateWindow, which lays intent extras over
 * saved preferences, saves the result and recolours the layers. Screen-on arms a ShakeDetector for
 * ten seconds through a Handler callback, and screen-off disarms it. The SharedPreferences file is
 * the state shared by the receiver, updateWindow and the shake setup, and onDestroy uses it to
 * choose which notification with id 88 stays behind.
 */
package es.zennotix.filter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import es.zennotix.filter.notification.NotificationHelper;
import es.zennotix.filter.object.Brightness;
import es.zennotix.filter.util.ShakeDetector;
import es.zennotix.filter.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import static es.zennotix.filter.util.Constants.DEFAULT_MAX_BRIGHTNESS;
import static es.zennotix.filter.util.Constants.DEFAULT_PROGRESS;
import static es.zennotix.filter.util.Constants.MAXIMUM_VALUE;

public class DimlyService extends Service {

    private static final String TAG = DimlyService.class.getSimpleName();
    /**
     * Created lazily on the first screen-on that enables shake restore, so it can be null until
     * then, which is why onDestroy and disableShakeRestore check for null.
     */
    public ShakeDetector shakeManager;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private GradientDrawable blackColorDrawable;
    private GradientDrawable blueFilterDrawable;
    private LayerDrawable layeredBackground;
    /**
     * Starts at 0; onCreate ORs in the flag bits before building layoutParams.
     */
    private int windowFlags;
    private Handler handler;
    private BroadcastReceiver screenReceiver;
    private View overlayView;
    private Runnable restoreRunnable;
    private SharedPreferences prefs;
    private Notification notification;
    private NotificationManager notificationManager;
    private boolean stickyActive = false;
    /**
     * Resolved once in onCreate and given to the blue layer whenever the filter is on.
     */
    private int filterColor;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents and broadcasts.
        return null;
    }

    /**
     * Saves the progress and the blue light filter state
     */
    private void savePreferences(int progress, boolean filter) {
        Log.d(TAG, "Saving progress: " + progress);

        // apply() writes asynchronously; these are the same keys updateWindow reads as defaults,
        // so the last state survives a restart with a null intent.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("progress", progress);
        editor.putBoolean("pref_bluelight_filter", filter);
        editor.apply();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "Screen orientation change detected");
        // Width and height swap on rotation, so the size is recomputed; keeping the old size would
        // leave part of the rotated screen uncovered.
        Point point = getScreenSize();
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        windowManager.updateViewLayout(overlayView, layoutParams);

    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        prefs = getSharedPreferences("dimlyservice_prefs", Context.MODE_PRIVATE);

        notification = NotificationHelper.createRunningNotification(this);

        // Get notification service
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        overlayView = new View(this);

        // Layered background with black color and blue light filter drawables
        layeredBackground = (LayerDrawable) getResources().getDrawable(R.drawable.layered_background);
        // Both layer ids must exist in layered_background; recolouring these layers changes what
        // layeredBackground draws.
        blackColorDrawable = (GradientDrawable) layeredBackground.findDrawableByLayerId(R.id.item_black_color);
        blueFilterDrawable = (GradientDrawable) layeredBackground.findDrawableByLayerId(R.id.item_bluefilter);
        filterColor = getResources().getColor(R.color.bluelight_filter);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // NOT_FOCUSABLE keeps key focus with the apps underneath, and LAYOUT_NO_LIMITS lets the
        // window extend past the screen edges, which the padded size from getScreenSize needs.
        windowFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // TRANSLUCENT pixel format lets the alpha in the layer colours show the apps beneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                windowFlags, PixelFormat.TRANSLUCENT);

        // Set layout parameters for fullscreen
        Point point = getScreenSize();
        layoutParams.width = point.x;
        layoutParams.height = point.y;
        // The view must be attached here, because updateWindow calls updateViewLayout and onCreate
        // runs before the first onStartCommand.
        windowManager.addView(overlayView, layoutParams);

        handler = new Handler();


         // Clear shake manager.
        restoreRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Unregister shakeEventManager");
                shakeManager.unregister();
            }
        };

        registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Checked in order: the stickyActive state, then the sticky_notification preference,
        // otherwise the notification is cancelled; id 88 matches the foreground notification, so
        // it replaces that one.
        if (stickyActive) {
            notificationManager.notify(88,
                    NotificationHelper.createTimerStoppedNotification(this));
        } else if (prefs.getBoolean("sticky_notification", false)) {
            notificationManager.notify(88,
                    NotificationHelper.createStoppedNotification(this));
        } else {
            notificationManager.cancel(88);
        }
        windowManager.removeView(overlayView);

        if (shakeManager != null) {
            shakeManager.unregister();
        }
        // Matches the registration made in onCreate through registerScreenReceiver.
        unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("onStartCommand, flags: %d, startId: %d", flags, startId));
        updateWindow(intent);
        // Uses id 88, the same id onDestroy reuses or cancels.
        startForeground(88, notification);
        // START_STICKY lets the system recreate the service with a null intent, and updateWindow
        // then falls back to the saved preferences.
        return START_STICKY;
    }

    private void updateWindow(Intent intent) {
        Log.d(TAG, "updateWindow");

        // Extras override saved values one by one; for example, saved progress 40 plus an intent
        // carrying only pref_bluelight_filter=true gives progress 40 with the filter on.
        int progress = prefs.getInt("progress", DEFAULT_PROGRESS);
        boolean bluelightFilter = prefs.getBoolean("pref_bluelight_filter", false);
        if (intent != null) {

            if (intent.hasExtra("progress")) {
                progress = intent.getIntExtra("progress", DEFAULT_PROGRESS);
            }
            if (intent.hasExtra("pref_bluelight_filter")) {
                bluelightFilter = intent.getBooleanExtra("pref_bluelight_filter", false);
            }
        }

        // Saved on every call, even when nothing changed, so the preferences always hold the
        // values last applied.
        savePreferences(progress, bluelightFilter);


        // The returned Brightness supplies both the backlight fraction for the window and the
        // colour used for the black layer.
        Brightness brightness = Util.calculateBrightness(progress);

        float backlight = brightness.getBacklight();
        int intensity = brightness.getColor();

        if (bluelightFilter) {
            blueFilterDrawable.setColor(filterColor);
        } else {
            // Making the layer transparent hides it while keeping it in the layer stack.
            blueFilterDrawable.setColor(Color.TRANSPARENT);
        }

        blackColorDrawable.setColor(intensity);

        // Backwards compatibility
        if (Build.VERSION.SDK_INT < 16) {
            overlayView.setBackgroundDrawable(layeredBackground);
        } else {
            overlayView.setBackground(layeredBackground);
        }


        // Values below 0.04 leave screenBrightness as it was, so a backlight of 0.02 keeps
        // whatever was applied last, or the window default if nothing was.
        if (backlight >= 0.04f) {
            Log.d(TAG, "Apply BACKLIGHT value: " + backlight);
            layoutParams.screenBrightness = backlight;
        }

        // Needed to push the new screenBrightness to the window; the background change alone does
        // not update layout params.
        windowManager.updateViewLayout(overlayView, layoutParams);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory: " + level);
        super.onTrimMemory(level);
    }

    private void registerScreenReceiver() {
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "Received intent action: " + action);
                switch (action) {
                    case "android.dimly.UPDATE":
                        updateWindow(intent);
                        break;
                    case "android.dimly.UP":
                        break;
                    case "android.dimly.DOWN":
                        break;
                    // Applies the values like UPDATE, then broadcasts OVERRIDE with the same
                    // progress, when one was given, so other components can follow.
                    case "android.dimly.RESTORE":
                        updateWindow(intent);
                        Intent broadcastIntent = new Intent("android.dimly.OVERRIDE");
                        if (intent.hasExtra("progress")) {
                            int progress = intent.getIntExtra("progress", DEFAULT_PROGRESS);
                            broadcastIntent.putExtra("progress", progress);
                        }
                        sendBroadcast(broadcastIntent);
                        break;
                    case "android.dimly.CONFIGURE":
                        // Only the first matching extra is handled per intent because of the
                        // else-if chain; the defaults are 2, true and MAXIMUM_VALUE.
                        if (intent.hasExtra("com.android.dimly.shakeToRestore")) {
                            int value = intent.getIntExtra("com.android.dimly.shakeToRestore", 2);
                            Log.d(TAG, "Sensitivity: " + value);
                            prefs.edit().putInt("brightness_restore", value).apply();
                        } else if (intent.hasExtra("com.android.dimly.stickyNotification")) {
                            boolean value = intent.getBooleanExtra("com.android.dimly.stickyNotification", true);
                            Log.d(TAG, "Sticky notification " + value);
                            prefs.edit().putBoolean("sticky_notification", value).apply();
                        } else if (intent.hasExtra("com.android.dimly.maxBrightness")) {
                            int value = intent.getIntExtra("com.android.dimly.maxBrightness", MAXIMUM_VALUE);
                            Log.d(TAG, "Max brightness value: " + value);
                            prefs.edit().putInt("max_brightness", value).apply();
                        }
                        break;
                    case "android.dimly.TURN_OFF":
                        // FINISH is sent before stopSelf, and onDestroy then does the teardown.
                        sendBroadcast(new Intent("android.dimly.FINISH"));
                        stopSelf();
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        Log.d(TAG, "Screen is ON!");
                        boolean enableShakeToRestore;
                        try {
                            // A value above 0 enables shake restore and 0 disables it; a value
                            // stored under another type throws ClassCastException, so the key is
                            // removed and restore is treated as on.
                            enableShakeToRestore = prefs.getInt("brightness_restore", 2) > 0;
                        } catch (ClassCastException e) {
                            Log.e(TAG, "Wrong persisted value type from previous version. Clearing.");
                            prefs.edit().remove("brightness_restore").apply();
                            enableShakeToRestore = true;
                        }

                        if (enableShakeToRestore) {
                            Log.d(TAG, "ENABLE SHAKE TO RESTORE");
                            enableShakeRestore();
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        Log.d(TAG, "Screen is OFF!");
                        // Cancels any pending timer and stops the detector so it does not listen
                        // while the screen is off.
                        disableShakeRestore();
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.dimly.UPDATE");
        intentFilter.addAction("android.dimly.RESTORE");
        intentFilter.addAction("android.dimly.CONFIGURE");
        intentFilter.addAction("android.dimly.TURN_OFF");
        intentFilter.addAction(android.content.Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);

        // On API 33 and up the receiver is registered as not exported; the system screen-on and
        // screen-off broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(screenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * Get current screen size
     * @return a point with the screen dimensions
     */
    private Point getScreenSize() {
        Point point = new Point();

        // API 17 and up report the real size including system bars; older levels call getRawWidth
        // and getRawHeight by reflection, and if that fails the point stays 0 by 0 before padding.
        Display display = windowManager.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
            Log.d(TAG, "Real size x: " + point.x);
            Log.d(TAG, "Real size y: " + point.y);
        } else {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                int realWidth = (Integer) mGetRawW.invoke(display);
                int realHeight = (Integer) mGetRawH.invoke(display);
                Log.d(TAG, "Raw width: " + realWidth);
                Log.d(TAG, "Raw height: " + realHeight);
                point.set(realWidth, realHeight);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // Let's cover everything visible, put 256 pixel larger than the screen
        point.x += 256;
        point.y += 256;
        return point;
    }

    private void enableShakeRestore() {
        // Uses the same default of 2 as the screen-on check in the receiver.
        int sensitivity = prefs.getInt("brightness_restore", 2);
        int restoreProgress = prefs.getInt("max_brightness", DEFAULT_MAX_BRIGHTNESS);

        Log.d(TAG, "ShakeEventManager " + sensitivity + " " + restoreProgress);
        // An existing detector is reused, with the latest sensitivity and restore progress applied
        // to it.
        if (shakeManager == null) {
            shakeManager = new ShakeDetector(this, sensitivity, restoreProgress);
        } else {
            shakeManager.setSensitivity(sensitivity);
            shakeManager.setRestoreProgress(restoreProgress);
        }
        // Removing the pending callback first restarts the window instead of stacking callbacks:
        // screen-on at 0 s and again at 5 s stops listening at 15 s.
        handler.removeCallbacks(restoreRunnable);
        shakeManager.register();
        handler.postDelayed(restoreRunnable, 10000);
        Log.d(TAG, String.format("Override active for %d seconds...", 10));
    }

    private void disableShakeRestore() {
        // Cancelled first so a pending callback cannot fire after the detector has been stopped.
        handler.removeCallbacks(restoreRunnable);

        if (shakeManager != null) {
            shakeManager.unregister();
        }
    }
}

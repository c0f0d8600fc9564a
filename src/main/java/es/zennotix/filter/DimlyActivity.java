/*
 * Shows a small dimming popup whose slider sets the screen dimness by starting DimlyService. Each
 * slider move adds the stored minimum to the bar position, turns that sum into a Brightness
 * through Util, and starts the service with its backlight, color and progress on one reused
 * intent. The position is saved when the slider is released, and the popup can close itself two
 * seconds later or when the empty area is tapped, depending on preferences. Ads load lazily once
 * the app has run more than ten times and the ads option is on. The overflow menu opens settings
 * or stops the service and exits.
 */
package es.zennotix.filter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import es.zennotix.filter.object.Brightness;
import es.zennotix.filter.util.Util;

public class DimlyActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = DimlyActivity.class.getSimpleName();
    /**
     * When true, ads load whatever the run count and the ads preference say.
     */
    public static final boolean TEST_MODE = false;

    private boolean blueFilter;

    private SharedPreferences sharedPrefs;
    private SeekBar seekbar;
    private ImageButton menuOverflow;
    private View transparentView;
    private AdView adView;

    /**
     * Offset added to every bar position, because the bar starts at 0 while the stored range
     * starts at min_brightness.
     */
    private int minBrightness;
    /**
     * One intent serves every start and the final stop; extras from earlier slider moves stay on
     * it until later moves overwrite them.
     */
    private Intent dimlyServiceIntent;

    /**
     * Closes the popup; it is posted two seconds after the slider is released and removed when the
     * overflow menu opens.
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    /**
     * Created together with the activity on the main thread, so the runnable runs there.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        minBrightness = sharedPrefs.getInt("min_brightness", 127);
        Log.d(TAG, "Retrieved minimum brightness value: " + minBrightness);
        blueFilter = sharedPrefs.getBoolean("pref_bluelight_filter", false);
        dimlyServiceIntent = new Intent(this, DimlyService.class);

        //Increase run counter
        int runCount = sharedPrefs.getInt("run_count", 0);
        Log.d(TAG, "Increase run counter");
        // The count goes up before setUpView reads it for the ads check, so this launch counts;
        // ads need a value above 10, which means the eleventh launch onward.
        sharedPrefs.edit().putInt("run_count", ++runCount).apply();

        //load defaults
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.defaults, false);

        // Only logs; setUpView falls back to a default when no position is stored.
        if(!sharedPrefs.contains("progress")) {
            Log.w(TAG, "Progress has not yet been saved.");
        }

        setUpView();
    }

    private void setUpView() {
        Log.d(TAG, "setUpView");
        setContentView(R.layout.activity_dimly);
        transparentView = findViewById(R.id.transparentView);
        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Minimize popup on touch" option enabled
                if(sharedPrefs.getBoolean("pref_minimize_tap", false)) {
                    finish();
                }
            }
        });

        // setup seekbar
        seekbar = (SeekBar) findViewById(R.id.seekbar_main);
        int minValue = sharedPrefs.getInt("min_brightness", 127);
        int maxValue = sharedPrefs.getInt("max_brightness", 382);
        // Example: with the defaults 127 and 382 the bar runs from 0 to 255, one step per
        // brightness unit above the minimum.
        int seekbarValueRange = maxValue - minValue;
        Log.d(TAG, "Max seekbar value is: "+ seekbarValueRange);
        seekbar.setMax(seekbarValueRange);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                Log.d(TAG, "Saving progress: "+progress);
                // Written only on release, so a whole drag stores one value.
                sharedPrefs.edit().putInt("progress", progress).apply();

                // "Auto minimize" option enabled
                if(sharedPrefs.getBoolean("pref_minimize_auto", false)) {
                    handler.postDelayed(autoHideRunnable, 2000);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Example: minimum 127 and position 100 give 227, which Util.calculateBrightness
                // turns into a backlight and a color; the same 227 goes on the intent as
                // "progress".
                Brightness brightness = Util.calculateBrightness(progress + minBrightness);
                dimlyServiceIntent.putExtra("progress", progress + minBrightness);
                setDimness(brightness);
            }
        });

        // restore seekbar's state
        int savedProgress = sharedPrefs.getInt("progress", 382);
        Log.d(TAG, "Retrieved previously saved brightness value: "+savedProgress);
        // The listener is attached before this call, so restoring any value other than the bar's
        // starting 0 fires onProgressChanged and starts the service at once; SeekBar clamps values
        // above its max, so the default 382 lands at the top of a 0 to 255 bar.
        seekbar.setProgress(savedProgress);


        //  OVERFLOW BUTTON AND POPUP MENU
        menuOverflow = (ImageButton) findViewById(R.id.overflowImageButton);
        menuOverflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(autoHideRunnable);      //prevent auto-hiding popup when menu is shown
                customOverflowMenu();
            }
        });

        boolean firstRun = sharedPrefs.getBoolean("first_run", true);
        if (firstRun) {
        }

        // Ads need both more than ten launches and pref_show_ads; either one alone is not enough.
        boolean showAds = sharedPrefs.getInt("run_count", 0) > 10;
        showAds &= sharedPrefs.getBoolean("pref_show_ads", false);
        if (showAds || TEST_MODE) {
            Log.d(TAG, "Loading ads...");
            loadAds();
        } else if (adView != null) {
            Log.d(TAG, "Removing adview");
            adView.setVisibility(View.GONE);
        }
    }

    private int getSystemBrightness() {
        ContentResolver cResolver = this.getContentResolver();
        int systemBrightness = 0;

        try {
            systemBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        if(systemBrightness <= 127 || systemBrightness > 255) {
            Log.d(TAG, "Adjusting initial brightness value: "+systemBrightness);
            systemBrightness = 127;
        }
        Log.d(TAG, "Initial brightness value: " + systemBrightness);
        return systemBrightness;
    }

    private void setDimness(Brightness brightness) {
        // Starting a service that is already running delivers a new start command carrying these
        // extras, so every slider move reaches the service.
        dimlyServiceIntent.putExtra("brightness", brightness.getBacklight());
        dimlyServiceIntent.putExtra("color", brightness.getColor());
        startService(dimlyServiceIntent);
    }


    private void customOverflowMenu() {
        View menuItemView;
        PopupMenu popupMenu;

        menuItemView = findViewById(R.id.overflowImageButton);
        popupMenu = new PopupMenu(this, menuItemView);
        // Item clicks come back to onMenuItemClick below.
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(R.menu.custom_actions);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d(TAG, "onMenuItemClick");
        // True only for the two items handled here, which tells the menu the click was consumed.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_exit_app:
                exit();
                return true;
            default:
                return false;
        }
    }

    private void reloadPrefs() {
        Log.d(TAG, "reloadPrefs");
        loadAds();
    }

    private void loadAds() {
        Log.d(TAG, "Loading ads");
        // The view lookup, listener and ad request happen only on the first call; later calls just
        // make the view visible again.
        if (adView == null) {
            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(TAG, "Ad failed to load, removing view");
                    // On failure the view is hidden so an empty ad slot takes no space.
                    adView.setVisibility(View.GONE);
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "Ad loaded");
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            // Requests from the emulator and from the devices named by the two string resources
            // are marked as test requests.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(getString(R.string.test_device_optimus)).addTestDevice(getString(R.string.test_device_motog))
                    .build();
            adView.loadAd(adRequest);
        }
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        if (adView != null) {
            // The ad is paused before super.onPause, resumed after super.onResume and destroyed
            // before super.onDestroy.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    private void exit() {
        // Stops the service with the same intent that started it, then closes the popup.
        stopService(dimlyServiceIntent);
        finish();
    }

}

package es.zennotix.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import es.zennotix.filter.util.BrightnessListener;
import es.zennotix.filter.util.IabManager;
import es.zennotix.filter.util.Util;

/**
 * Hosts the slider and settings fragments, starts the overlay service, and relays slider and
 * settings changes to it as broadcasts. Ads are shown only after billing has reported that the
 * user is not premium.
 */
public class MainActivity extends android.support.v7.app.ActionBarActivity implements IabManager.PremiumListener, BrightnessListener {

    /**
     * Constants
     */
    private static final int REQ_OVERLAY = 2001;
    private static final int REQ_PURCHASE = 1001;
    /**
     * Member vars
     */
    private String tag = MainActivity.class.getSimpleName();
    // Main brightness slider fragment
    private Fragment sliderFragment;
    // Overlay service intent
    private Intent serviceIntent;
    // Receiver for finish app intent
    private BroadcastReceiver finishReceiver;
    // Google Play billing helper
    private IabManager iabLoader;
    // Ad banner
    private AdView adView;
    // Flag to store premium
    private boolean premium;
    // Flag to store whether we have checked the IAB
    private boolean iabChecked = false;
    // Flag to store whether the overlay permission screen has been requested
    private boolean permissionRequested = false;
    private int launchCount;
    private SharedPreferences prefs;
    // Settings fragment
    private Fragment settingsFragment;

    private void showPremiumThanksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_premium_thanks);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates the billing helper and sets it up
     */
    private void setupBilling() {
        try {
            // Set up IAB helper
            iabLoader = new IabManager(this);
            iabLoader.setUp();

        } catch (Exception e) {
            Log.e(tag, "Unable to set up In-App Billing");
        }
    }

    /**
     * Shows the rate dialog on the fifth launch unless feedback was
     * already requested
     */
    private void checkDisplayDialogs() {
        Log.d(tag, "checkDisplayDialogs");
        boolean requestedFeedback = prefs.getBoolean("feedback_requested", false);
        // Only exactly the fifth launch qualifies, so a user who skips that launch or picks
        // "later" is not asked again by this check.
        boolean askForRating = (!requestedFeedback && launchCount == 5);

        if (askForRating) {
            showRateDialog();
        }
    }

    /**
     * Tries to load ad if user is not premium.
     */
    private void checkLoadAd() {
        Log.d(tag, "checkLoadAd");
        if (!premium) {
            loadAd();
        }
    }

    /**
     * Starts overlay service if able, else requests permissions
     */
    private void startOverlayService() {
        boolean canStart = true;

        // Before API 23 the overlay permission is granted at install time, so the service starts
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                canStart = false;
                Log.d(tag, "Need to request draw permission");
                if (!permissionRequested) requestOverlayPermission();
            }
        }

        if (canStart) startService(serviceIntent);
    }

    private void requestOverlayPermission() {
        permissionRequested = true;
        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(settingsIntent, REQ_OVERLAY);
    }

    /**
     * Sets up receiver for finish app intent
     */
    private void registerFinishReceiver() {
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Check intent action
                String action = intent.getAction();
                // Only this action is registered in the filter below, so the check is a second
                // guard on the same condition.
                if (action.equals("android.dimly.FINISH")) {
                    Log.d(tag, "Finish intent received");
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.dimly.FINISH");
        registerReceiver(finishReceiver, filter);
    }

    /**
     * Shows the options panel
     */
    private void showSettingsFragment() {
        Log.d(tag, "show settings fragment");

        // This is the only transaction added to the back stack; onBackPressed depends on that to
        // tell settings from the slider.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, settingsFragment)
                .addToBackStack(null)
                .commit();
        // Make sure the transaction is executed immediately
        getFragmentManager().executePendingTransactions();

        // Moves the settings list up by the banner's height so the visible ad does not cover its
        // last rows.
        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            int px = AdSize.SMART_BANNER.getHeightInPixels(this);
            Log.d(tag, "Adjust settings fragment bottom margin to " + px);
            try {
                ListView list = (ListView) findViewById(android.R.id.list);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
                params.setMargins(0, 0, 0, px);
                list.setLayoutParams(params);

            } catch (Exception e) {
                Log.e(tag, "Error adjusting margins: " + e.getMessage());
            }
        }
    }

    /**
     * Creates and sets an ad to be loaded into the main view's adView
     */
    private void loadAd() {
        Log.d(tag, "Loading ad");
        // The listener is attached only once. The view is looked up again after removeAd clears
        // the field.
        if (adView == null) {
            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(tag, "Ad loaded");
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(tag, "Ad failed to load, removing view");
                    // Hide ad view instead of removing altogether
                    adView.setVisibility(View.GONE);
                    super.onAdFailedToLoad(errorCode);
                }
            });
        }

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.test_device_motog))
                .addTestDevice(getString(R.string.test_device_nexus4))
                .build();
        // Start loading ad
        adView.loadAd(adRequest);
    }

    /**
     * Removes ad from views
     */
    private void removeAd() {
        Log.d(tag, "Removing ad");
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
            adView = null;
        }
    }

    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_drawpermissions_title);
        builder.setMessage(R.string.dialog_drawpermissions_content);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestOverlayPermission();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Finish if user does not grant permission
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_rate_title));
        builder.setMessage(getString(R.string.dialog_rate_content));
        final Activity activity = this;
        builder.setPositiveButton(getString(R.string.dialog_rate_button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                prefs.edit().putBoolean("feedback_requested", true).apply();
                Util.rateOnGooglePlay(activity);
            }
        });
        builder.setNeutralButton(getString(R.string.dialog_rate_button_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void updateProgress(int value) {
        Intent updateIntent = new Intent("android.dimly.UPDATE");
        updateIntent.putExtra("progress", value);
        sendBroadcast(updateIntent);
    }

    @Override
    public void setBlueLightFilterEnabled(boolean enabled) {
        Intent updateIntent = new Intent("android.dimly.UPDATE");
        updateIntent.putExtra("pref_bluelight_filter", enabled);
        sendBroadcast(updateIntent);
    }

    @Override
    public void onPremiumChecked(boolean result) {
        // Settings cannot open until this callback sets iabChecked, because onSettingsRequested
        // does nothing before then.
        premium = result;
        iabChecked = true;

        // Loads the ad only if the user is not premium
        checkLoadAd();

        // The rate dialog waits for billing to answer; if setupBilling failed, this callback may
        // never come and the dialog is not shown.
        checkDisplayDialogs();
    }

    @Override
    public void onPurchaseRequested() {
        // launch purchase flow
        String payload = Util.getPayload();
        // The payload is stored before the purchase flow is launched, so it is kept even when the
        // launch throws.
        prefs.edit().putString("payload", payload).apply();
        try {
            iabLoader.launchPurchaseFlow(payload);
        } catch (Exception e) {
            showMessageDialog("Unable to show purchase dialog. Is Google Play missing from your device?");
        }
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public void onSettingsRequested() {
        // SettingsFragment chooses its preference XML from the premium flag, so opening it before
        // billing answers could show the wrong set.
        if (!iabChecked) {
            Log.w(tag, "IAB not checked yet");
        } else {
            // Create settings fragment if null
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
            }
            // Set flag to let the fragment know whether the user is premium
            Bundle args = new Bundle();
            args.putBoolean("premium", premium);
            // A single fragment instance is reused, and its arguments are replaced on each open so
            // the premium flag stays current.
            settingsFragment.setArguments(args);

            checkLoadAd();
            showSettingsFragment();
        }
    }

    @Override
    public void onRestore() {
        Intent intent = new Intent("android.dimly.TURN_OFF");
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void onPurchaseSucceeded() {
        Log.d(tag, "Purchased finished!");
        premium = true;
        iabChecked = true;
        // Purchase successful
        removeAd();
        showPremiumThanksDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used here; whether the permission was granted is read again from
        // the system.
        if (requestCode == REQ_OVERLAY) { // if we were processing overlay permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    // Permission was granted
                    Log.d(tag, "Permission granted");
                    startService(serviceIntent);

                } else {
                    // Permission was denied
                    Log.d(tag, "Permission denied");
                    // User rejected permission, ask again
                    showOverlayPermissionDialog();
                }
            }

        } else if (requestCode == REQ_PURCHASE) { // if we were processing purchase request
            Log.d(tag, "Purchase flow activity result");
            // The boolean result is only logged; the outcome of the purchase reaches this class
            // through onPurchaseSucceeded.
            boolean result = iabLoader.handleActivityResult(requestCode, resultCode, data);
            Log.d(tag, "Result: " + result);
        }
    }

    @Override
    public void onBackPressed() {
        // Settings is the only transaction put on the back stack, so a count above zero means
        // settings is showing.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Go back to slider fragment
            Log.d(tag, "Back to slider fragment");
            getFragmentManager().popBackStack();
            // Try to load ad
            checkLoadAd();
        } else {
            // Exit
            Log.d(tag, "Invoking super.onBackPressed");
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // Must set layout
        setContentView(R.layout.activity_main);

        // Billing is set up before prefs is assigned. If the premium callback arrived during this
        // call, checkDisplayDialogs would read a null prefs.
        setupBilling();

        // Get prefs
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Create new service intent
        serviceIntent = new Intent(this, DimlyService.class);

        // Prepare slider fragment
        sliderFragment = new BrightnessSliderFragment();

        // Set default SharedPreferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        PreferenceManager.setDefaultValues(this, R.xml.defaults, false);


        // Load preferences
        launchCount = prefs.getInt("launch_count", 0);
        // Increase number of times opened
        prefs.edit().putInt("launch_count", ++launchCount).apply();
        Log.d(tag, "Launch count: " + launchCount);

        // Load the BrightnessSliderFragment
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, sliderFragment)
                    .commit();
        }

        // Set receiver to listen for finish
        registerFinishReceiver();

        // This call also runs from onResume, so startService can be issued twice. On API 23 and up
        // the permission screen is requested once; after that the re-ask dialog asks again.
        startOverlayService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        if (adView != null) adView.destroy();
        // This pairs with registerReceiver in onCreate. The receiver must be unregistered here or
        // the activity leaks, and unregistering twice throws.
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(tag, "onPause");
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume");
        if (adView != null) adView.resume();
        // Try to start the service
        startOverlayService();

        super.onResume();
    }
}

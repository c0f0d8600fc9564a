/*
 * Shows the settings screen with a toolbar and hosts the preference fragment, which opens the
 * minimum and maximum brightness dialogs. While a dialog's slider is dragged, onStartTracking
 * hides the preference list, clears the frame background, disables the OK button and shows a hint;
 * onStopTracking undoes each of these steps. The dialogs preview levels through updateProgress,
 * which broadcasts the value. The fragment also reacts to preference changes: turning ads off
 * turns the blue light filter off, and a filter change starts DimlyService with the new flag.
 */
package es.zennotix.filter;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import es.zennotix.filter.util.BrightnessListener;
import es.zennotix.filter.util.Util;

public class SettingsActivity extends ActionBarActivity implements IBrightnessListener, BrightnessListener {

    /**
     * Static, so one fragment instance is shared by every SettingsActivity for the life of the
     * process. A re-created activity puts it back in place of the copy the framework restores.
     */
    private static final Fragment settingsFragment = new SettingsFragment();
    private AlertDialog alertDialog;
    private FrameLayout settingsFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is set only because the toolbar was installed just above; this
        // shows the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Display the fragment as the main content
        getFragmentManager().beginTransaction().replace(R.id.content_frame, settingsFragment).commit();

        // Frame that holds the preference list; kept so the tracking callbacks can swap its
        // background.
        settingsFrameLayout = (FrameLayout)findViewById(R.id.content_frame);
    }


    @Override
    public void onStartTracking(DialogFragment mydialog) {

        //hide the settings fragment
        getFragmentManager().beginTransaction().hide(settingsFragment).commit();
        // Together with the hide, clearing the background leaves the frame empty while the slider
        // is dragged.
        settingsFrameLayout.setBackgroundResource(android.R.color.transparent);

        alertDialog = (AlertDialog) mydialog.getDialog();
        // OK stays disabled for the drag; onStopTracking enables it again.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        String message = getString(R.string.brightness_max_info);
        // The default message is for the max dialog. Any dialog type other than
        // MinBrightnessDialog gets it.
        if(mydialog instanceof MinBrightnessDialog) {
            message = getString(R.string.brightness_min_info);
        }
        alertDialog.setMessage(message);
    }

    /**
     * The brightness dialogs preview their level on the overlay through this call.
     */
    @Override
    public void updateProgress(int value) {
        // Sent as a broadcast rather than a service start, so only receivers registered for this
        // action get the value.
        Intent updateIntent = new Intent("android.dimly.UPDATE");
        updateIntent.putExtra("progress", value);
        sendBroadcast(updateIntent);
    }

    // The brightness dialogs call only updateProgress; the slider's other requests have no
    // place on this screen.
    @Override
    public void setBlueLightFilterEnabled(boolean enabled) {
    }

    @Override
    public void onPurchaseRequested() {
    }

    @Override
    public void onCloseRequested() {
    }

    @Override
    public void onSettingsRequested() {
    }

    @Override
    public void onRestore() {
    }

    @Override
    public void onStopTracking(DialogFragment mydialog) {
        //show the settings fragment
        getFragmentManager().beginTransaction().show(settingsFragment).commit();
        // Puts back the dark background the preference list is drawn over.
        settingsFrameLayout.setBackgroundResource(R.color.background_material_dark);

        alertDialog = (AlertDialog) mydialog.getDialog();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        // After a drag both dialog types show the same limit hint.
        alertDialog.setMessage(getString(R.string.brightness_limit_info));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_modern, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        if (item.getItemId() == R.id.action_rate) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // The market scheme opens the store app; if no app handles it,
            // ActivityNotFoundException leads to the store's web page instead.
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            result = true;
        } else {
            // Every other item, including the up arrow, gets the default handling.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private final String TAG = SettingsFragment.class.getSimpleName();

        private SharedPreferences sharedPrefs;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_popup);

            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Registered here and unregistered in onDestroy, so change callbacks only arrive
            // between those two points.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);

            //call up dialog to set minimum brightness
            Preference minBrightnessPreference = findPreference("pref_min_brightness");
            minBrightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A new dialog on each click; the tag lets the fragment manager find it.
                    DialogFragment dialog = new MinBrightnessDialog();
                    dialog.show(getFragmentManager(), "fragment_min_brightness");
                    return true;
                }
            });

            //call up dialog to set maximum brightness
            Preference maxBrightnessPreference = findPreference("pref_max_brightness");
            maxBrightnessPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogFragment dialog = new MaxBrightnessDialogFragment();
                    dialog.show(getFragmentManager(), "fragment_max_brightness");
                    return true;
                }
            });

            // APP VERSION
            String version = Util.getVersionName(getActivity());
            Preference aboutPref = findPreference("pref_about");
            // The version name becomes the About entry's summary.
            aboutPref.setSummary(version);

            // CONTACT DEVELOPER
            Preference feedbackPreference = findPreference("pref_contact_developer");
            feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Util.sendFeedback(getActivity(), false);
                    // Returning false marks the click as unhandled, so the preference's default
                    // click handling still runs after the feedback is sent.
                    return false;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d(TAG, "MYFRAGMENT ON RESUME");
            //show the settings fragment
            if(settingsFragment != null) {
                // Reverses any hide left by onStartTracking each time the fragment resumes.
                getFragmentManager().beginTransaction().show(settingsFragment).commit();
            }
        }

        @Override
        public void onDestroy() {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("pref_show_ads")) {
                // Only switching ads off has an effect; switching them on leaves the filter as it
                // is.
                if (!sharedPreferences.getBoolean(key, false)) {
                    Log.d(TAG, "Ads disabled, disable blue filter");
                    ((SwitchPreference) findPreference("pref_bluelight_filter")).setChecked(false);
                    // If the filter was on, this change fires this listener again under
                    // pref_bluelight_filter, which passes the false flag to DimlyService.
                    sharedPreferences.edit().putBoolean("pref_bluelight_filter", false).apply();
                }
            } else if (key.equals("pref_bluelight_filter")) {
                Log.d(TAG, "Blue filter pref changed!");
                // getActivity() returns null while the fragment is detached; the catch turns that
                // failure, or any failure to start the service, into a log line.
                try {
                    //start DimlyService to update the configuration
                    getActivity().startService(new Intent(getActivity(), DimlyService.class)
                            .putExtra("pref_bluelight_filter", sharedPreferences.getBoolean(key, false)));
                } catch (Exception e) {
                    Log.e(TAG, "Could not update service config");
                }
            }
        }

    }

}

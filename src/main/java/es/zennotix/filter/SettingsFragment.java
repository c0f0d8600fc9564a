/*
 * Builds the settings screen from one of two preference XML resources, chosen by the "premium"
 * argument. It wires each entry to an action: some send CONFIGURE broadcasts, some open the min
 * and max brightness dialogs, some schedule or cancel alarms through AlarmScheduler, and one
 * starts a purchase through the host activity. The activity reference is stored in onAttach and
 * the preferences field is set in onCreate. Both must exist before setupPreferences runs, because
 * its listeners and title formatting use them. Times chosen in TimePickerFragment come back
 * through onTimePicked, which stores them, reschedules the alarm and updates the checkbox title.
 */
package es.zennotix.filter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import es.zennotix.filter.util.AlarmScheduler;
import es.zennotix.filter.util.BrightnessListener;
import es.zennotix.filter.util.Util;

import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment implements
        TimePickerFragment.OnTimePickedListener {

    private final String tag = SettingsFragment.class.getSimpleName();
    /**
     * The host activity seen as a BrightnessListener. It is used only to start the purchase flow.
     */
    private BrightnessListener mainListener;
    private boolean premium;
    /**
     * The on and off timer checkbox preferences are kept as fields so onTimePicked can tick them
     * and change their titles after a time is picked.
     */
    private Preference onTimerPreference;
    private Preference offTimerPreference;
    private SharedPreferences prefs;
    private AlarmScheduler timerHelper;
    private Activity activity;

    public SettingsFragment() {
        // Required empty public constructor
        Log.d(tag, "Default empty constructor called");
    }

    /**
     * Takes today's date, sets the given hour and minute with seconds at zero, and formats the
     * result through Util. For example, 21 and 0 gives a Calendar at 21:00:00.
     */
    private String formatTime(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return Util.getFormattedTime(activity, c);
    }

    /**
     * Sets up the preference listeners, titles and summaries.
     */
    private void setupPreferences() {
        // Set up purchase button if not premium
        if (!premium) {
            Log.d(tag, "User is not Premium, set up purchase option");
            // Only a non-premium user gets a click handler on this entry. It forwards the click to
            // the activity's purchase flow.
            Preference purchase = findPreference("pref_get_premium");
            purchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    mainListener.onPurchaseRequested();
                    return true;
                }
            });
        }

        // Set up sticky notification listener

        findPreference("pref_sticky_notification")
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true lets the checkbox save the new value, while the service
                        // learns of it at once through this broadcast.
                        Intent configIntent = new Intent("android.dimly.CONFIGURE");
                        configIntent.putExtra("com.android.dimly.stickyNotification",
                                (boolean) newValue);
                        activity.sendBroadcast(configIntent);
                        return true;
                    }
                });


        // Set up min brightness
        findPreference("pref_min_brightness").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment dialogFragment = new MinBrightnessDialog();
                dialogFragment.show(getFragmentManager(), "fragment_min_brightness");
                return true;
            }
        });

        // Set up max brightness dialog
        findPreference("pref_max_brightness").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogFragment dialogFragment = new MaxBrightnessDialogFragment();
                dialogFragment.show(getFragmentManager(), "fragment_max_brightness");
                return true;
            }
        });

        // Set up shake override listener
        final ListPreference shakeOverride = (ListPreference) findPreference("pref_shake_override");
        // The setting is saved as a string holding an index into the shakeEntries array, with "2"
        // as the default. The same index picks the label shown as the summary, so "2" shows the
        // third entry.
        int savedItemIndex = Integer.parseInt(prefs.getString("pref_shake_override", "2"));
        String savedItem = getResources().getStringArray(R.array.shakeEntries)[savedItemIndex];
        shakeOverride.setSummary(savedItem);

        shakeOverride.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String entry = newValue.toString();

                Intent configIntent = new Intent("android.dimly.CONFIGURE");
                // The same string is parsed twice: once as an int extra for the broadcast and once
                // as an index to refresh the summary.
                configIntent.putExtra("com.android.dimly.shakeToRestore", Integer.parseInt(entry));
                activity.sendBroadcast(configIntent);

                String shakeSetting = getResources().getStringArray(R.array.shakeEntries)[Integer.parseInt(entry)];
                shakeOverride.setSummary(shakeSetting);
                return true;
            }
        });


        // Set up on timer
        timerHelper = new AlarmScheduler(activity);
        onTimerPreference = findPreference("pref_on_timer");
        onTimerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Ticking the box schedules the start alarm at the saved time, 21:00 by default.
                // Unticking it cancels that alarm. Returning true lets the new state be saved.
                boolean isChecked = (boolean) newValue;
                Log.d(tag, "Start timer preference: " + isChecked);
                if (isChecked) {
                    int hour = prefs.getInt("on_timer_hour", 21);
                    int minute = prefs.getInt("on_timer_minute", 0);
                    timerHelper.scheduleStart(hour, minute);
                } else {
                    timerHelper.cancelStart();
                }
                return true;
            }
        });

        int hour = prefs.getInt("on_timer_hour", 21);
        int minute = prefs.getInt("on_timer_minute", 0);
        // The title includes the start time, so the screen shows the saved time even when the
        // timer is off.
        onTimerPreference.setTitle(String.format(getString(R.string.pref_start_timer_title),
                formatTime(hour, minute)));

        // Set up TimePickerFragments for timer preferences
        findPreference("pref_on_timer_time")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        int hour = prefs.getInt("on_timer_hour", 21);
                        int minute = prefs.getInt("on_timer_minute", 0);
                        // Caller code 0 tells onTimePicked to update the start timer.
                        showTimePicker(0, hour, minute);
                        return true;
                    }
                });

        // Set up off timer
        offTimerPreference = findPreference("pref_off_timer");
        offTimerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (boolean) newValue;
                Log.d(tag, "Stop timer preference: " + isChecked);
                if (isChecked) {
                    int hour = prefs.getInt("off_timer_hour", 7);
                    int minute = prefs.getInt("off_timer_minute", 0);
                    // The stop timer follows the same pattern as the start timer, with 07:00 as
                    // the default time.
                    timerHelper.scheduleStop(hour, minute);
                } else {
                    timerHelper.cancelStop();
                }
                return true;
            }
        });

        hour = prefs.getInt("off_timer_hour", 7);
        minute = prefs.getInt("off_timer_minute", 0);
        offTimerPreference.setTitle(String.format(getString(R.string.pref_stop_timer_title),
                formatTime(hour, minute)));

        findPreference("pref_off_timer_time")
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        int hour = prefs.getInt("off_timer_hour", 7);
                        int minute = prefs.getInt("off_timer_minute", 0);
                        // Caller code 1 tells onTimePicked to update the stop timer.
                        showTimePicker(1, hour, minute);
                        return true;
                    }
                });

        // Add version name and Free/Premium
        String version = Util.getVersionName(activity);
        // The summary reads like "<version> Premium" or "<version> Free", built from the flag
        // passed in by the activity.
        findPreference("pref_about").setSummary(
                String.format("%s %s", version, premium ? "Premium" : "Free"));

        // Set up rate button
        findPreference("pref_rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Util.rateOnGooglePlay(getActivity());
                return true;
            }
        });
    }

    /**
     * Creates an instance of the TimePickerFragment DialogFragment
     *
     * @param who  -- flag to determine where we have called from (0 on timer, 1 off timer)
     * @param hour -- the current hour
     * @param mins -- the current minute
     */
    public void showTimePicker(int who, int hour, int mins) {
        DialogFragment timePickerFragment = new TimePickerFragment();
        // Set arguments to pass along values for hour/minute created above
        Bundle args = new Bundle();
        args.putInt("caller", who);
        args.putInt("hour", hour);
        args.putInt("minute", mins);
        timePickerFragment.setArguments(args);
        // Sets this fragment as the picker's target, which is the link a picker can use to deliver
        // its result. The "caller" argument tells the two timers apart.
        timePickerFragment.setTargetFragment(this, 0);
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onTimePicked(int who, int hour, int minute) {
        Preference preference;
        int titleId;
        String minKey;
        String hourKey;

        // Any value other than 0 is treated as the off timer.
        if (who == 0) {
            // Update on timer
            preference = onTimerPreference;

            // Schedule alarm
            timerHelper.scheduleStart(hour, minute);

            // Set up variables
            minKey = "on_timer_minute";
            hourKey = "on_timer_hour";
            titleId = R.string.pref_start_timer_title;
        } else { // off timer
            // Update off timer
            preference = offTimerPreference;

            // Schedule alarm
            timerHelper.scheduleStop(hour, minute);

            // Set up variables
            minKey = "off_timer_minute";
            hourKey = "off_timer_hour";
            titleId = R.string.pref_stop_timer_title;
        }

        // Write hour and minute to shared prefs
        SharedPreferences.Editor editor = prefs.edit();
        // The picked time is saved under the timer's keys, so later ticks of the checkbox and
        // later picker openings start from this time.
        editor.putInt(hourKey, hour);
        editor.putInt(minKey, minute);
        editor.apply();

        // Both timer preferences must be CheckBoxPreference for this cast. Calling setChecked does
        // not run the change listener, so the alarm was scheduled explicitly above, and picking a
        // time always turns the timer on.
        CheckBoxPreference checkBox = (CheckBoxPreference) preference;
        checkBox.setChecked(true);

        // Change preference title to reflect new selection
        String formatTime = formatTime(hour, minute);
        preference.setTitle(String.format(getString(titleId), formatTime));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public void onAttach(Activity activity) {
        Log.d(tag, "onAttach");
        super.onAttach(activity);
        // Stores the activity for setupPreferences, which uses it for broadcasts, formatting and
        // the AlarmScheduler.
        this.activity = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mainListener = (BrightnessListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(Context context) {
        Log.d(tag, "onAttach context");
        super.onAttach(context);
        // The Context overload exists only on newer platforms, so both overloads set the same two
        // fields. Here the cast to BrightnessListener fails with a plain ClassCastException,
        // without the message added in the Activity overload.
        this.activity = (Activity) context;
        mainListener = (BrightnessListener) this.activity;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "premium" argument decides both the XML resource and whether the purchase entry is
        // wired. Missing arguments would make getArguments return null here, so the fragment must
        // be created with a Bundle, as the activity does.
        premium = getArguments().getBoolean("premium", false);
        Log.d(tag, "Config fragment check premium");

        int preferencesXML = premium ? R.xml.preferences_premium : R.xml.preferences;

        addPreferencesFromResource(preferencesXML);

        // Initialize preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setupPreferences();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Uses a custom layout so the screen has its own toolbar above the preference list.
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.settings_toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setNavigationIcon(R.drawable.abc_ic_clear_mtrl_alpha);
        toolbar.setNavigationContentDescription(R.string.accessibility_navigation_dismiss);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack to return to the screen shown before settings.
                getFragmentManager().popBackStack();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_get_premium:
                        mainListener.onPurchaseRequested();
                }
                // Every menu click is reported as handled, including ids other than the premium
                // action.
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.menu_settings);
        // Remove get premium option if user is already premium.
        if (premium) {
            Menu menu = toolbar.getMenu();
            menu.removeItem(R.id.action_get_premium);
        }

        return view;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        Log.w(tag, "onDetach");
        super.onDetach();
    }
}

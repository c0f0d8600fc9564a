/*
 * Shows a brightness slider with optional extra controls and forwards every user action to the
 * host activity through BrightnessListener. The seek bar works in relative units. Its range is
 * max_brightness minus min_brightness from shared preferences, and each change is offset by
 * minBrightness before it is sent as an absolute level. The relative position is stored under
 * "progress" when a drag ends. The fragment also listens for changes to that key, so the slider
 * follows writes made elsewhere. Preferences are loaded and the change listener is registered in
 * onCreate, before onCreateView builds the views, and the listener is unregistered in onDestroy.
 */
package es.zennotix.filter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import es.zennotix.filter.util.BrightnessListener;

import static es.zennotix.filter.util.Constants.DEFAULT_MAX_BRIGHTNESS;
import static es.zennotix.filter.util.Constants.DEFAULT_MIN_BRIGHTNESS;
import static es.zennotix.filter.util.Constants.DEFAULT_PROGRESS;

public class BrightnessSliderFragment extends Fragment
                                      implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = BrightnessSliderFragment.class.getSimpleName();

    private BrightnessListener  listener;
    private SharedPreferences   preferences;

    private LinearLayout        extraControlsLayout;
    private ImageButton         expandButton;
    public ImageButton          settingsButton;
    private ImageButton         quitButton;
    private SwitchCompat        filterSwitch;
    private SeekBar             seekBar;

    /**
     * Lower bound that the relative seek bar position is added to; updateMaxProgress reloads it
     * together with the bar's range, so the two always match.
     */
    private int minBrightness;

    public BrightnessSliderFragment() {
        // Required empty public constructor
    }

    private void setUpView(View view) {
        Log.d(TAG, "setUpView");

        extraControlsLayout = (LinearLayout) view.findViewById(R.id.extra_controls_layout);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar_main);
        // The range must be set before the saved position is restored, because SeekBar clamps
        // setProgress to the current max and a stale smaller max would cut the value.
        updateMaxProgress();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the relative position into an absolute level: with min_brightness 20,
                // progress 100 gives 120. Restoring a saved value with setProgress also lands
                // here, so the listener receives that level too.
                int absoluteProgress = minBrightness + progress;
                listener.updateProgress(absoluteProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the relative position is stored, and only when the finger lifts, so
                // dragging does not write preferences on every step. This write also reaches
                // onSharedPreferenceChanged, which skips it because the bar already shows that
                // value.
                int progress = seekBar.getProgress();
                Log.d(TAG, "Saving progress: " + progress);
                preferences.edit()
                        .putInt("progress", progress)
                        .apply();
            }
        });
        restoreSavedProgress();

        expandButton = (ImageButton) view.findViewById(R.id.expand_more_button);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               toggleExtraControls();
            }
        });


        // Reopens the extra controls when they were left open. Toggling flips the current
        // visibility, so it runs only while the layout is hidden, and it writes "extracontrols"
        // back as true.
        if (preferences.getBoolean("extracontrols", false)
                && extraControlsLayout.getVisibility() != View.VISIBLE) {
            toggleExtraControls();
        }

        quitButton = (ImageButton) view.findViewById(R.id.quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRestore();
            }
        });

        filterSwitch = (SwitchCompat) view.findViewById(R.id.bluelight_filter_switch);
        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences
                    .edit()
                    .putBoolean("pref_bluelight_filter", isChecked)
                    .apply();

                listener.setBlueLightFilterEnabled(isChecked);
            }
        });

        // The listener is attached before setChecked. A change in checked state while restoring
        // therefore also writes the preference and calls setBlueLightFilterEnabled.
        boolean isSwitchEnabled = isBlueLightFilterEnabled();
        filterSwitch.setChecked(isSwitchEnabled);

        settingsButton = (ImageButton) view.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsRequested();
            }
        });

        setUpTapToMinimize(view);

    }

    /**
     * Reads the stored relative position, or DEFAULT_PROGRESS when none is saved, and applies it
     * to the bar; callers set the range first.
     */
    private void restoreSavedProgress() {
        int savedProgress = preferences.getInt("progress", DEFAULT_PROGRESS);
        Log.d(TAG, "Retrieved previously saved brightness value: " + savedProgress);
        seekBar.setProgress(savedProgress);
    }

    private void setUpTapToMinimize(View view) {
        View transparentPanel = view.findViewById(R.id.transparentView);

        transparentPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When user taps anywhere in the screen, minimize the slider
                boolean isMinimizeTapLayoutEnabled = preferences
                        .getBoolean("pref_minimize_tap", true);

                // Tapping outside the slider asks the host to close it unless "pref_minimize_tap"
                // was set to false; the setting defaults to on.
                if (isMinimizeTapLayoutEnabled) {
                    listener.onCloseRequested();
                }
            }
        });
    }

    private boolean isBlueLightFilterEnabled() {
        return preferences.getBoolean("pref_bluelight_filter", false);
    }

    /**
     * Flips the extra controls between visible and gone and saves the new state under
     * "extracontrols" so setUpView can restore it. It then swaps the expand button icon to match.
     */
    private void toggleExtraControls() {
        boolean extraControlsShown = extraControlsLayout.getVisibility() == View.VISIBLE;
        extraControlsShown = !extraControlsShown;

        // save extra controls state
        preferences.edit().putBoolean("extracontrols", extraControlsShown).apply();

        // show/hide extra controls
        extraControlsLayout.setVisibility((extraControlsShown) ? View.VISIBLE : View.GONE);

        // change expand button picture
        int id = R.drawable.ic_expand_more_white_24dp;
        if (extraControlsShown) {
            id = R.drawable.ic_expand_less_white_24dp;
        }

        expandButton.setImageDrawable(getResources().getDrawable(id));
    }

    private void updateMaxProgress() {
        minBrightness = preferences.getInt("min_brightness", DEFAULT_MIN_BRIGHTNESS);
        int maxBrightness = preferences.getInt("max_brightness", DEFAULT_MAX_BRIGHTNESS);
        // Example: min 20 and max 255 give a bar from 0 to 235, so the top position maps back to
        // 255 in onProgressChanged.
        int maxProgress = maxBrightness - minBrightness;
        Log.d(TAG, "Max seekbar value is: " + maxProgress);
        seekBar.setMax(maxProgress);
    }

    /**
     * Both onAttach variants take the host activity as the listener; this one replaces a failed
     * cast with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);

        try {
            listener = (BrightnessListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach context");
        super.onAttach(context);

        // A Context that is not an Activity, or an activity without BrightnessListener, fails here
        // with a plain ClassCastException.
        Activity activity = (Activity) context;

        listener = (BrightnessListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must exist before onCreateView runs setUpView, which reads them throughout.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_slider, container, false);
        setUpView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the range before the position, since min or max brightness may have changed in
        // settings while the fragment was paused.
        updateMaxProgress();
        restoreSavedProgress();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the slider in step with "progress" written elsewhere. The equality check avoids a
        // setProgress that would send the same level to the listener again.
        if (key.equals("progress")) {
            int newProgress = sharedPreferences.getInt(key, DEFAULT_PROGRESS);
            if (newProgress != seekBar.getProgress()) {
                Log.d(TAG, "Updating slider with progress value: " + newProgress);
                seekBar.setProgress(newProgress);
            }
        }
    }

}

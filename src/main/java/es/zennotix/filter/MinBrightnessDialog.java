/*
 * Lets the user pick the minimum brightness with a seek bar whose position is the level itself,
 * previewing each position through the host's BrightnessListener. Positions below 25 are pushed
 * back to 25 and a confirmation is shown, until the user accepts it with OK; after that, lower
 * values pass. OK stores the bar's position under "min_brightness", and cancel stores nothing.
 * When a drag ends, the preview goes back to the level the main slider had when the dialog was
 * built.
 */
package es.zennotix.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import es.zennotix.filter.util.BrightnessListener;

import static es.zennotix.filter.util.Constants.DEFAULT_MIN_BRIGHTNESS;

/**
 * A {@link DialogFragment} for choosing the minimum brightness.
 * Activities that contain this fragment must implement the
 * {@link BrightnessListener} interface.
 */
public class MinBrightnessDialog extends DialogFragment {

    private final String logTag = MinBrightnessDialog.class.getSimpleName();

    private BrightnessListener listener;

    private AlertDialog alertDialog;
    /**
     * Stays true for this dialog instance until the user presses OK in the low brightness warning.
     * Cancel leaves it set, so the next low position warns again.
     */
    private boolean showWarning = true;
    private SeekBar minBrightnessSeekBar;

    /**
     * Warns that the chosen minimum brightness is very low
     */
    private void showLowBrightnessWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.info_brightness_low);
        builder.setPositiveButton(getResources().getString(android.R.string.ok),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // Once the user accepts, positions under 25 are no
                                          // longer raised.
                                          showWarning = false;
                                      }
                                  });
        builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                      }
                                  });

        alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (BrightnessListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                      " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        int savedMin = preferences.getInt("min_brightness", DEFAULT_MIN_BRIGHTNESS);
        int progress = preferences.getInt("progress", 325);

        // Absolute level of the main slider at creation time: its relative "progress" plus the
        // saved minimum. It is captured once and reused after every drag.
        final int brightness = savedMin + progress;

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_brightness_min, null);
        minBrightnessSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The bar runs from 0 to 204, and its position is the minimum level itself, not an offset.
        int maxValue = 255 - 51;

        Log.d(logTag, "Max value: " + maxValue);
        minBrightnessSeekBar.setMax(maxValue);
        Log.d(logTag, "Retrieved minimum brightness: " + savedMin);
        minBrightnessSeekBar.setProgress(savedMin);
        minBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                Log.d(logTag, "PROGRESS CHANGED: " + progress);

                // Example: dragging to 10 sets the bar to 25, which calls this method again with
                // 25, so the else branch sends 25 to the listener. The warning opens only if none
                // is already showing.
                if (progress < 25 && showWarning) {
                    seekBar.setProgress(25);
                    // if alertDialog is not visible, show alert dialog
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        showLowBrightnessWarning();
                    }
                } else {
                    listener.updateProgress(progress);

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Previews the current position as soon as a touch starts. An activity that also
                // implements IBrightnessListener is told that tracking began.
                listener.updateProgress(seekBar.getProgress());
                if (getActivity() instanceof IBrightnessListener) {
                    ((IBrightnessListener) getActivity()).onStartTracking(MinBrightnessDialog.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Puts the screen back to the level captured when the dialog was created, so the
                // preview lasts only while the finger is down.
                listener.updateProgress(brightness);
                if (getActivity() instanceof IBrightnessListener) {
                    ((IBrightnessListener) getActivity()).onStopTracking(MinBrightnessDialog.this);
                }
            }
        });

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        builder.setView(view);
        builder.setTitle(getString(R.string.pref_min_brightness));
        builder.setMessage(getString(R.string.info_brightness_limit));

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // save current min brightness value to shared prefs
                        preferences.edit()
                                .putInt("min_brightness", minBrightnessSeekBar.getProgress())
                                .apply();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Create the AlertDialog object and return it
        return builder.create();


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once the dialog leaves its host.
        listener = null;
    }


}

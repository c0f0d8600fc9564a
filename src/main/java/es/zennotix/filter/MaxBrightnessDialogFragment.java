/*
 * Shows a dialog whose seek bar sets the top brightness limit in the range 255 to 510. While the
 * user drags, each value is sent to the hosting activity as a live preview through its
 * BrightnessListener. When the drag ends, the brightness saved before the dialog opened is sent
 * back. Pressing OK stores the limit in shared preferences and broadcasts it in a CONFIGURE
 * intent.
 */
package es.zennotix.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import es.zennotix.filter.util.BrightnessListener;

import static es.zennotix.filter.util.Constants.DEFAULT_MAX_BRIGHTNESS;
import static es.zennotix.filter.util.Constants.DEFAULT_MIN_BRIGHTNESS;

public class MaxBrightnessDialogFragment extends DialogFragment {

    private final String tag = MaxBrightnessDialogFragment.class.getSimpleName();
    private BrightnessListener listener;

    public MaxBrightnessDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement BrightnessListener, because every seek bar callback below
            // reports through this field.
            listener = (BrightnessListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int minBrightness = prefs.getInt("min_brightness", DEFAULT_MIN_BRIGHTNESS);

        int progress = prefs.getInt("progress", 325);

        // The brightness to restore after a drag. It is the stored minimum plus the stored slider
        // progress, and 325 is used when no progress has been saved.
        final int previousProgress = minBrightness + progress;

        int maxBrightness = prefs.getInt("max_brightness", DEFAULT_MAX_BRIGHTNESS);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_brightness_max, null);

        // The seek bar covers the range above 255
        final SeekBar bar = (SeekBar) view.findViewById(R.id.seekbar);
        // The bar runs from 0 to 255 and every reading is offset by 255. A stored limit of 400
        // therefore puts the thumb at 145, and a full bar means 510. A stored value below 255
        // gives a negative progress, which SeekBar clamps to 0.
        bar.setMax(255);
        bar.setProgress(maxBrightness - 255);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(tag, "STOP TRACKING. Previous progress: " + previousProgress);
                // Sends back the brightness from before the dialog opened, so the drag only
                // previews the limit and does not change the current level.
                listener.updateProgress(previousProgress);
                if (getActivity() instanceof IBrightnessListener) {
                    ((IBrightnessListener) getActivity()).onStopTracking(MaxBrightnessDialogFragment.this);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Previews the position the thumb had when the touch began, with the same 255
                // offset.
                int progress = seekBar.getProgress() + 255;
                listener.updateProgress(progress);
                if (getActivity() instanceof IBrightnessListener) {
                    ((IBrightnessListener) getActivity()).onStartTracking(MaxBrightnessDialogFragment.this);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from a touch or from code, is pushed as a preview. For
                // example, a raw value of 100 is sent as 355.
                progress += 255;
                Log.d(tag, "PROGRESS CHANGED: " + progress);
                listener.updateProgress(progress);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style
                .CustomDialogTheme);
        builder.setView(view);
        builder.setTitle(getString(R.string.pref_max_brightness));
        builder.setMessage(getString(R.string.info_brightness_limit));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Reads the bar again instead of using the value saved on entry, so the last drag
                // decides the limit. The same value is written to preferences and put in the
                // broadcast.
                int maxBrightness = bar.getProgress() + 255;
                prefs.edit()
                        .putInt("max_brightness", maxBrightness)
                        .apply();
                Intent intent = new Intent("android.dimly.CONFIGURE");
                intent.putExtra("com.android.dimly.maxBrightness", maxBrightness);
                getActivity().sendBroadcast(intent);
            }
        });
        // Cancel stores and sends nothing. The preview was already undone when the touch ended.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener so the fragment keeps no reference to the activity after it
        // detaches.
        listener = null;
    }
}

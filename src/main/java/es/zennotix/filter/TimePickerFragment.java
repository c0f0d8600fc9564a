/*
 * Shows a system time picker seeded from the "hour" and "minute" arguments, both 0 when absent. It
 * reports the chosen time, together with the "caller" argument, to the target fragment.
 */
package es.zennotix.filter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment
                                implements TimePickerDialog.OnTimeSetListener {

    private String TAG = TimePickerFragment.class.getSimpleName();

    private OnTimePickedListener listener;

    /**
     * Echoed back with the chosen time so one listener can tell several pickers apart; it is 0
     * when the argument is missing.
     */
    private int callerId;

    public interface OnTimePickedListener {
        public void onTimePicked(int callerId, int hourOfDay, int minute);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The listener is the target fragment set by the caller, not the host activity; a
            // target that does not implement OnTimePickedListener fails here.
            listener = (OnTimePickedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling activity must implement "
                    + "OnTimePickedListener interface." + e.getMessage());
        }
    }

    /**
     * The dialog uses 24-hour mode whenever the device's time format setting calls for it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get caller
        callerId = getArguments().getInt("caller", 0);

        // Read the initial time for the picker from the arguments
        int hour = getArguments().getInt("hour", 0);
        int minute = getArguments().getInt("minute", 0);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {

        listener.onTimePicked(callerId, hour, minute);

    }

}

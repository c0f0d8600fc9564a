package es.zennotix.filter.support.v9;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import es.zennotix.filter.R;

public class SliderPreference extends DialogPreference {

    private Context ctx;
    private SeekBar seekbar;
    private TextView textView;
    private MyNewListener myListener;
	private int MAX_VALUE = 100;
	private int MIN_VALUE = 3;


    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_slider);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        ctx = context;
        setDialogIcon(null);
    }

    @Override
    protected void onAttachedToActivity() {

        super.onAttachedToActivity();

        // the hosting context must implement MyNewListener to be notified of slider touches

        try {
            // The hosting context is cast once on attach, so touch events reach it later. Until
            // then the listener is null.
            myListener = (MyNewListener)ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString() + " does not implement MyNewListener interface, boo freaking hoo");
        }

    }

    @Override
    protected void onBindDialogView(View v) {
        // get current data from the saved preferences; the seekbar progress is offset by MIN_VALUE
        int currentValue;
        // The stored value is a percentage, but progress starts at zero, so MIN_VALUE is
        // subtracted. For example, a stored 20 gives progress 17. 127 is used when nothing is
        // stored yet, held to the seekbar's top, so the label shows the 43 that OK saves.
        currentValue = Math.min(getPersistedInt(127) - MIN_VALUE, 40);

        textView = (TextView) v.findViewById(R.id.textview_limit_percentage);
        textView.setText(percentString(currentValue));

        seekbar = (SeekBar) v.findViewById(R.id.seekbar);
		// The seekbar range 0..40 maps to stored values 3..43.
		seekbar.setMax(40);
        seekbar.setProgress(currentValue);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
                myListener.onStop(SliderPreference.this);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                myListener.onStart(SliderPreference.this);
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                textView.setText(percentString(progress));
            }
        });


    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // when the dialog was closed with ok, we save the value
        if (positiveResult) {
            // MIN_VALUE is added back, so progress 17 is saved as 20. On cancel nothing is
            // written.
            persistInt(seekbar.getProgress() + MIN_VALUE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public String percentString(int value) {
        // Takes seekbar progress, not the stored value. Progress 0 shows "3%", and "%%" prints a
        // literal percent sign.
        return String.format("%d%%", MIN_VALUE + value);
    }

    public interface MyNewListener {
        public void onStop(DialogPreference p);

        public void onStart(DialogPreference p);
    }
}

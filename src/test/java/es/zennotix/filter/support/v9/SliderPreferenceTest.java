/*
 * Checks that a slider preference with no stored value, once bound to its inflated dialog layout,
 * shows a seekbar position and a matching percentage label.
 */
package es.zennotix.filter.support.v9;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.zennotix.filter.R;

@RunWith(RobolectricTestRunner.class)
public class SliderPreferenceTest {

    @Test
    public void unstoredValueShowsWhatTheSeekbarHolds() {
        SliderPreference preference = new SliderPreference(RuntimeEnvironment.getApplication(), null);
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.preference_slider, null);
        // Binding is the step under test: the preference was built with null attributes and no
        // stored value, and the asserts pin what this fills in.
        preference.onBindDialogView(view);

        SeekBar seekbar = view.findViewById(R.id.seekbar);
        assertEquals(40, seekbar.getProgress());
        assertEquals("43%", ((TextView) view.findViewById(R.id.textview_limit_percentage)).getText().toString());
    }
}

/*
 * Checks DimlyActivity: its slider drives the overlay's black layer and backlight, its overflow
 * menu opens settings or exits, and it minimizes on a tap or after a drag only when the matching
 * preference is set.
 */
package es.zennotix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import es.zennotix.filter.object.Brightness;
import es.zennotix.filter.util.Util;

public class DimlyActivityTest extends AppTestBase {

    /**
     * Builds the activity through resume and idles, so the service it starts is created and the
     * overlay is attached.
     */
    private DimlyActivity start() {
        DimlyActivity activity = Robolectric.buildActivity(DimlyActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void seekBarDimsAndBrightensTheOverlay() {
        SeekBar bar = start().findViewById(R.id.seekbar_main);
        bar.setProgress(20);
        idle();
        // The expected value is the slider progress plus 127, so 20 maps to 147.
        Brightness dim = Util.calculateBrightness(127 + 20);
        assertEquals(dim.getColor(), overlayColor(R.id.item_black_color));
        assertEquals(dim.getBacklight(), windowBrightness(), 0.0001f);

        bar.setProgress(250);
        idle();
        // At 250 the value is 377, high enough that the black layer is fully transparent and only
        // the backlight changes.
        assertEquals(0, overlayColor(R.id.item_black_color));
        assertEquals(Util.calculateBrightness(377).getBacklight(), windowBrightness(), 0.0001f);
    }

    @Test
    public void menuOpensSettingsOrExits() {
        DimlyActivity activity = start();
        activity.findViewById(R.id.overflowImageButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Choosing settings starts SettingsActivity; the same menu object is used again below for
        // the exit item.
        menu.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menu.getMenu().performIdentifierAction(R.id.action_exit_app, 0);
        idle();
        assertTrue(activity.isFinishing());
        assertNull(overlay());
    }

    @Test
    public void tapAndAutoMinimizeOnlyWhenChosen() {
        DimlyActivity activity = start();
        // The tap leaves the activity open while pref_minimize_tap is unset.
        activity.findViewById(R.id.transparentView).performClick();
        assertFalse(activity.isFinishing());
        prefs.edit().putBoolean("pref_minimize_tap", true).apply();
        activity.findViewById(R.id.transparentView).performClick();
        assertTrue(activity.isFinishing());

        prefs.edit().putBoolean("pref_minimize_auto", true).apply();
        DimlyActivity dragged = start();
        SeekBar bar = dragged.findViewById(R.id.seekbar_main);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertFalse(dragged.isFinishing());
        // Auto-minimize is delayed: the activity finishes only once two seconds of main-looper
        // time have run after the drag ends.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(dragged.isFinishing());
    }
}

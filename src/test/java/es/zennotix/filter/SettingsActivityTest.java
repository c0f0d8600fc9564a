/*
 * Exercises SettingsActivity and its preference fragment in content_frame. A new controller is
 * built and set up for every test through the field initializers, and it is destroyed after the
 * test. Preferences are reached in two ways. click calls a preference's click listener directly.
 * tap clicks its row in the list, so the preference's own toggle runs as well, and then idles so
 * the service sees the change. Tests that read the overlay start DimlyService first.
 */
package es.zennotix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import es.zennotix.filter.util.Util;

public class SettingsActivityTest extends AppTestBase {

    private final ActivityController<SettingsActivity> controller =
            Robolectric.buildActivity(SettingsActivity.class).setup();
    private final SettingsActivity activity = controller.get();
    private final PreferenceFragment settings = (PreferenceFragment)
            activity.getFragmentManager().findFragmentById(R.id.content_frame);

    @After
    public void close() {
        controller.destroy();
    }

    private void click(String key) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Taps the row of the preference on the settings list. */
    private void tap(String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches rows by key; a row whose preference has no key never matches.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void brightnessDialogsHideSettingsWhileDraggingAndSaveOnOk() {
        // Started by hand so that an overlay exists to read the preview from.
        app.startService(new Intent(app, DimlyService.class));
        idle();
        // Each row holds the preference key, the dialog fragment tag, and the preference that the
        // OK button stores into.
        String[][] dialogs = {{"pref_min_brightness", "fragment_min_brightness", "min_brightness"},
                {"pref_max_brightness", "fragment_max_brightness", "max_brightness"}};
        int[] infos = {R.string.brightness_min_info, R.string.brightness_max_info};
        for (int i = 0; i < 2; i++) {
            click(dialogs[i][0]);
            AlertDialog dialog = (AlertDialog) dialog(activity, dialogs[i][1]).getDialog();
            SeekBar bar = dialog.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
            // Starting a drag hides the settings fragment so the preview can be seen, and it
            // disables OK until the drag ends.
            finger.onStartTrackingTouch(bar);
            bar.setProgress(60);
            idle();
            assertTrue(settings.isHidden());
            assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            assertEquals(app.getString(infos[i]), shadowOf(dialog).getMessage());
            // The minimum dialog previews progress 60 as is; the maximum dialog adds 255, giving
            // 315.
            assertEquals(Util.calculateBrightness(i == 0 ? 60 : 315).getColor(),
                    overlayColor(R.id.item_black_color));

            finger.onStopTrackingTouch(bar);
            idle();
            assertFalse(settings.isHidden());
            assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            // OK stores the same value as the preview: 60 for the minimum and 315 for the maximum.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(i == 0 ? 60 : 315, prefs.getInt(dialogs[i][2], -1));
        }
    }

    @Test
    public void reCreatedSettingsStillHideWhileDragging() {
        // After recreation the fragment must be looked up again in the new activity; dragging in
        // the dialog still hides that new fragment.
        controller.recreate();
        SettingsActivity again = controller.get();
        click("pref_min_brightness");
        SeekBar bar = dialog(again, "fragment_min_brightness").getDialog().findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
        Fragment shown = again.getFragmentManager().findFragmentById(R.id.content_frame);
        finger.onStartTrackingTouch(bar);
        idle();
        assertTrue(shown.isHidden());
        finger.onStopTrackingTouch(bar);
        idle();
        assertFalse(shown.isHidden());
    }

    @Test
    public void contactDeveloperOffersAnEmail() {
        click("pref_contact_developer");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser wrapping a SENDTO intent whose address is
        // developer_email.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(app.getString(R.string.developer_email), email.getData().getSchemeSpecificPart());
    }

    @Test
    public void rateItemOpensTheStoreLink() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_rate));
        // The rate item opens the store page for this package.
        assertEquals("market://details?id=es.zennotix.filter",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void blueLightSwitchTintsTheOverlayAndShowAdsOffTurnsItOff() {
        app.startService(new Intent(app, DimlyService.class));
        idle();
        int blue = app.getResources().getColor(R.color.bluelight_filter);
        // Each tap toggles the switch: turning it on tints the blue layer, and turning it off
        // makes the layer transparent.
        tap("pref_bluelight_filter");
        assertEquals(blue, overlayColor(R.id.item_bluefilter));
        tap("pref_bluelight_filter");
        assertEquals(Color.TRANSPARENT, overlayColor(R.id.item_bluefilter));

        tap("pref_bluelight_filter");
        // Turning show-ads on keeps the tint. Turning it off again also unchecks the blue-light
        // switch and clears the tint.
        tap("pref_show_ads");
        assertEquals(blue, overlayColor(R.id.item_bluefilter));
        tap("pref_show_ads");
        assertFalse(((SwitchPreference) settings.findPreference("pref_bluelight_filter")).isChecked());
        assertEquals(Color.TRANSPARENT, overlayColor(R.id.item_bluefilter));
    }
}

/*
 * Drives MainActivity as a user would and checks the effects through the overlay window, the
 * notification and the stored preferences. Each test starts from startMain, which grants the
 * overlay permission, except the permission test, which builds the activity without it. A second
 * startMain in the same test stands for a new launch. Values saved by the first activity, such as
 * the slider position, the blue-light switch and the extra-controls state, must come back in the
 * second.
 */
package es.zennotix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import es.zennotix.filter.object.Brightness;
import es.zennotix.filter.util.IabManager;
import es.zennotix.filter.util.Util;
import es.zennotix.filter.util.billing.IabResult;
import es.zennotix.filter.util.billing.Purchase;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startWithPermissionShowsOverlayAndRunningNotification() {
        startMain();
        assertNotNull(overlay());
        // Once idle() has started the service, it posts a notification titled stat_running_title.
        assertEquals(app.getString(R.string.stat_running_title), notificationTitle());
    }

    @Test
    public void startWithoutPermissionAsksUntilGrantedOrCancelled() {
        // No permission was granted here, so setup alone is expected to ask for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;

        // A cancelled result, with the permission still missing, brings up a dialog; its positive
        // button asks again.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // The negative button gives up and finishes the activity, and no overlay remains after
        // idle().
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        idle();
        assertNull(overlay());
    }

    @Test
    public void sliderDimsOverlayAndItsPositionComesBack() {
        MainActivity activity = startMain();
        SeekBar slider = activity.findViewById(R.id.seekbar_main);
        slider.setProgress(50);
        // The slider change is stored on stop tracking; progress 50 with offset 76 gives
        // calculateBrightness(126).
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();

        Brightness expected = Util.calculateBrightness(76 + 50);
        assertEquals(expected.getColor(), overlayColor(R.id.item_black_color));
        assertEquals(expected.getBacklight(), windowBrightness(), 0.0001f);

        // A fresh activity reads the stored position back into its slider.
        MainActivity again = startMain();
        assertEquals(50, ((SeekBar) again.findViewById(R.id.seekbar_main)).getProgress());
    }

    @Test
    public void blueLightSwitchAndExtraControlsAreAppliedAndRemembered() {
        MainActivity activity = startMain();
        // Expanding shows the extra controls, and the second activity shows that this expanded
        // state is kept too.
        activity.findViewById(R.id.expand_more_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.extra_controls_layout).getVisibility());
        activity.findViewById(R.id.bluelight_filter_switch).performClick();
        idle();
        assertEquals(app.getColor(R.color.bluelight_filter), overlayColor(R.id.item_bluefilter));

        MainActivity again = startMain();
        CompoundButton filterSwitch = again.findViewById(R.id.bluelight_filter_switch);
        assertTrue(filterSwitch.isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.extra_controls_layout).getVisibility());
        // Turning the filter off and collapsing again clear the blue layer to transparent and hide
        // the extra controls.
        filterSwitch.performClick();
        again.findViewById(R.id.expand_more_button).performClick();
        idle();
        assertEquals(Color.TRANSPARENT, overlayColor(R.id.item_bluefilter));
        assertEquals(View.GONE, again.findViewById(R.id.extra_controls_layout).getVisibility());
    }

    @Test
    public void quitStopsTheFilterAndTapOutsideOnlyMinimizes() {
        MainActivity minimized = startMain();
        // Tapping outside finishes the activity but leaves the service and its overlay running.
        minimized.findViewById(R.id.transparentView).performClick();
        idle();
        assertTrue(minimized.isFinishing());
        assertNotNull(overlay());

        MainActivity activity = startMain();
        // Unlike the tap above, quit also removes the overlay and the notification.
        activity.findViewById(R.id.quit_button).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(overlay());
        assertNull(notificationTitle());
    }

    @Test
    public void settingsOpenForAFreeUserAndCloseBackToSlider() {
        MainActivity activity = startMain();
        // A free user sees the ad view, the get-premium preference and an about summary ending in
        // Free.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        SettingsFragment settings = openSettings(activity);
        assertNotNull(settings.findPreference("pref_get_premium"));
        assertTrue(settings.findPreference("pref_about").getSummary().toString().endsWith("Free"));

        Toolbar toolbar = activity.findViewById(R.id.settings_toolbar);
        ArrayList<View> close = new ArrayList<>();
        // The close control is looked up by the accessibility_navigation_dismiss content
        // description, and the first match is clicked.
        toolbar.findViewsWithText(close, app.getString(R.string.accessibility_navigation_dismiss),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof BrightnessSliderFragment);

        openSettings(activity);
        // Back from settings returns to the slider fragment, just as the close control does.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content) instanceof BrightnessSliderFragment);
    }

    @Test
    public void getPremiumEndsUnpaidUntilAPurchaseSucceeds() {
        MainActivity activity = startMain();
        SettingsFragment settings = openSettings(activity);
        // Neither the preference nor the toolbar action shows a dialog or hides the ad by itself;
        // only a finished purchase does.
        settings.findPreference("pref_get_premium").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("pref_get_premium"));
        Toolbar toolbar = activity.findViewById(R.id.settings_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_get_premium, 0);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // A result with code 0 for the premium_version purchase is fed straight to a new
        // IabManager, which hides the ad and shows the thanks dialog.
        new IabManager(activity).onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase("premium_version"));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(app.getString(R.string.dialog_premium_thanks),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void rateDialogOnFifthLaunchOnly() {
        // Three launches are stored, so the startMain below is the fourth and shows no dialog; the
        // next one is the fifth.
        prefs.edit().putInt("launch_count", 3).apply();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MainActivity fifth = startMain();
        assertEquals(app.getString(R.string.dialog_rate_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Agreeing to rate sets feedback_requested and opens a VIEW intent.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("feedback_requested", false));
        assertEquals(Intent.ACTION_VIEW, shadowOf(fifth).getNextStartedActivity().getAction());
    }

    /**
     * Clicks a button of the newest AlertDialog and runs the main looper, without the service
     * handling that idle() adds.
     */
    private void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}

/*
 * Callbacks that a fragment uses to reach its host activity for quitting, settings, ads,
 * brightness changes and purchase state.
 */
package es.zennotix.filter.util;

public interface OnFragmentInteractionListener {
    void onQuitButtonPressed();
    void onSettingsButtonPressed();
    void onAdToggle(boolean toggle);
    void finishActivity();
    void updateBrightness(Integer maxValue, Boolean uiUpdateOnly);
    void updateBrightness(int brightness);
    boolean isPremium();
    void launchPurchaseFlow();
}

package es.zennotix.filter.util;

/**
 * Callbacks for controlling the brightness overlay.
 * <p/>
 */
public interface BrightnessListener {
    /**
     * Implemented by the component that owns the overlay.
     */
    void updateProgress(int progress);

    void setBlueLightFilterEnabled(boolean enable);

    void onPurchaseRequested();

    void onCloseRequested();

    void onSettingsRequested();

    void onRestore();
}

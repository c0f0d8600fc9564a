package es.zennotix.filter.util;

/**
 * Callbacks for controlling the brightness overlay.
 * <p/>
 */
public interface BrightnessListener {
    /**
     * Implemented by the component that owns the overlay.
     */
    void onStart();

    void onStop();

    void onReset();

    void onRestore();

    void setProgress(int progress);

    void setOverlayEnabled(boolean enable);
}

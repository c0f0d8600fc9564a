package es.zennotix.filter;

import android.app.DialogFragment;

/**
 * Callbacks from the brightness dialogs so the host can reveal the live screen while the user
 * drags.
 */
public interface IBrightnessListener {

    /**
     * Called when brightness start tracking, pass on the current dialogfragment
     */
    void onStartTracking(DialogFragment mydialog);

    /**
     * Called when brightness stopped tracking, pass in the current dialogfragment
     */
    void onStopTracking(DialogFragment mydialog);
}

/*
 * Turns three custom broadcast actions into start or stop requests for DimlyService: pause stops
 * it, resume starts it, and turn-off stops it with a false "sticky" extra. Any other action is
 * only logged.
 */
package es.zennotix.filter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.zennotix.filter.DimlyService;

public class NotificationActionReceiver extends BroadcastReceiver {

    private String TAG = NotificationActionReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Received intent action: " + action);
        // One explicit intent serves every branch, so all three actions address the same service.
        Intent dimlyIntent = new Intent(context, DimlyService.class);
        if (action.equals("android.dimly.PAUSE")) {
            Log.d(TAG, "Stopping Dimly service...");
            context.stopService(dimlyIntent);
        } else if (action.equals("android.dimly.RESUME")) {
            Log.d(TAG, "Starting Dimly service...");
            context.startService(dimlyIntent);
        } else if (action.equals("android.dimly.TURN_OFF")) {
            // Only turn-off sets this extra, which separates it from a plain pause.
            dimlyIntent.putExtra("sticky", false);
            context.stopService(dimlyIntent);
        }
    }

}

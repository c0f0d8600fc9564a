package es.zennotix.filter.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.zennotix.filter.util.billing.IabHelper;
import es.zennotix.filter.util.billing.IabResult;
import es.zennotix.filter.util.billing.Inventory;
import es.zennotix.filter.util.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * In-App Billing manager.
 * <p/>
 */
public class IabManager implements
        IabHelper.OnIabSetupFinishedListener, // setup listener
        IabHelper.QueryInventoryFinishedListener, // query inventory listener
        IabHelper.OnIabPurchaseFinishedListener // purchase listener
 {

    /**
     * Callbacks triggered by the different responses while communicating with in-app billing.
     */
    public interface PremiumListener {

        /**
         * Called with false when setup or the inventory query fails, so callers treat errors as a
         * free user.
         */
        void onPremiumChecked(boolean isPremium);

        void onPurchaseSucceeded();

    }

    // Helper object for communication with IAB
    private IabHelper iabHelper;
    private Context context;
    private String tag = IabManager.class.getSimpleName();
    private PremiumListener listener;

    public IabManager(Context context) {
        this.context = context;

        // Make sure calling class implements the required interface
        try {
            // The context must be an Activity implementing PremiumListener. launchPurchaseFlow
            // also casts it to Activity.
            listener = (PremiumListener) context;
        } catch (ClassCastException e) {
            Log.e(tag, "Calling activity must implement OnIabHandledListener");
        }
    }

    // Before purchase, must set up IabHelper to handle purchase requests
    public void setUp() {
        Log.d(tag, "Setting up IAB...");
        iabHelper = new IabHelper(context, Util.getKey());

        // Debug logging off
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(this);
    }

    /**
     * Trigger querying of inventory if setup was successful. This listener is triggered after
     * iabHelper is finished being setup.
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(tag, "IabSetupFinished");

        if (!result.isSuccess()) {
            // Setup failed, treat as free user
            Log.w(tag, "Unable to set up IAB: " + result.getMessage());
            listener.onPremiumChecked(false);
            return;
        }

        Log.d(tag, "Success setting up IAB");

        // Query inventory for Premium option
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_version");
        // Setup finished successfully, so the query can run. Passing false skips SKU details; only
        // owned purchases are checked.
        iabHelper.queryInventoryAsync(false, skuList, this);
    }

    /**
     * This is triggered after query is complete. The listener is notified whether the user is
     * premium.
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        Log.d(tag, "QueryInventoryFinished");

        // Default false
        boolean isPremium = false;
        // A failed query leaves isPremium false, and inv is not read.
        if (result.isSuccess()) {
            // Premium if the inventory holds the premium purchase
            isPremium = inv.hasPurchase("premium_version");
        }

        Log.d(tag, isPremium ? "Premium user" : "Free user");

        // Notify listener of premium status
        listener.onPremiumChecked(isPremium);
    }

    /**
     * Triggered after iabHelper is finished trying to buy premium. If successful, the listener
     * is notified.
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(tag, "IabPurchaseFinished");

        if (result.isSuccess()) {
            // Premium version purchased
            if (purchase.getSku().equals("premium_version")) {
                Log.d(tag, "Purchase successful");
                listener.onPurchaseSucceeded();
            }
        } else {
            // Handle the error
            Log.d(tag, "Could not complete purchase flow: " + result);
        }
    }

    public void launchPurchaseFlow(String payload) {
        try {
            // Request code 1001 identifies this purchase in the Activity's onActivityResult. The
            // result must be passed to handleActivityResult.
            iabHelper.launchPurchaseFlow((Activity) context, "premium_version", 1001,
                    this,
                    payload);
        } catch (Exception e) {
            Log.e(tag, "Error launching purchase flow: " + e.getMessage());
            // Any launch failure is rethrown as IllegalStateException, so callers must handle it.
            throw new IllegalStateException("Error launching purchase flow: " + e.getMessage());
        }
    }

    /**
     * Returns true when the result belonged to the purchase flow and was handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "Calling iabHelper.handleActivityResult");
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }
}

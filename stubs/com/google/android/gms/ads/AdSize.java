package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's AdSize: a banner 50dp high.
 */
public class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        // The height is fixed at 50dp, where the SDK's smart banner height depends on the screen.
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}

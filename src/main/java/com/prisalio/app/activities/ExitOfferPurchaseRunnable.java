/*
 * Runs one of two ExitOfferActivity retry paths for a purchase, selected by mode, and passes the
 * stored purchase and index along unchanged. All three values are final, so a posted instance
 * replays the same call each time it runs.
 */
package com.prisalio.app.activities;

import com.android.billingclient.api.Purchase;

public final class ExitOfferPurchaseRunnable implements Runnable {
    public final int mode;

    public final ExitOfferActivity activity;

    public final Purchase purchase;

    public final int index;

    public ExitOfferPurchaseRunnable(ExitOfferActivity activity, Purchase purchase, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.purchase = purchase;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ExitOfferActivity.retryAfterResponse(activity, purchase, index);
                return;
            // Any mode but 0 takes the failure path.
            default:
                ExitOfferActivity.retryAfterFailure(activity, purchase, index);
                return;
        }
    }
}

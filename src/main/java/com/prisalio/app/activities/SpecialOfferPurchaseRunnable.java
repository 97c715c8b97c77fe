/*
 * Carries a purchase and an index into one of two SpecialOfferActivity retry methods so the call
 * can run later. The mapping is the reverse of ExitOfferPurchaseRunnable: here mode 0 is the
 * failure retry and any other mode the response retry.
 */
package com.prisalio.app.activities;

import com.android.billingclient.api.Purchase;

public final class SpecialOfferPurchaseRunnable implements Runnable {
    public final int mode;

    public final SpecialOfferActivity activity;

    public final Purchase purchase;

    public final int index;

    public SpecialOfferPurchaseRunnable(SpecialOfferActivity activity, Purchase purchase, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.purchase = purchase;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SpecialOfferActivity.invokeRetryAfterFailure(activity, purchase, index);
                return;
            default:
                SpecialOfferActivity.invokeRetryAfterResponse(activity, purchase, index);
                return;
        }
    }
}

/*
 * Carries a purchase and an index into one of two PaywallActivity callbacks, chosen by mode, so
 * the call can run later as a Runnable. Mode 0 takes the response path and any other value takes
 * the failure path.
 */
package com.prisalio.app.activities;

import com.android.billingclient.api.Purchase;

public final class PaywallPurchaseRunnable implements Runnable {
    public final int mode;

    public final PaywallActivity task;

    public final Purchase purchase;

    public final int index;

    public PaywallPurchaseRunnable(PaywallActivity task, Purchase purchase, int index, int mode) {
        this.mode = mode;
        this.task = task;
        this.purchase = purchase;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PaywallActivity.callOnResponse(task, purchase, index);
                return;
            default:
                PaywallActivity.callOnFailure(task, purchase, index);
                return;
        }
    }
}

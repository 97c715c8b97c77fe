/*
 * Defers a PaywallActivity product-details callback as a Runnable: mode 0 runs the loaded handler
 * and every other mode the failed handler.
 */
package com.prisalio.app.activities;

public final class PaywallTaskRunnable implements Runnable {
    public final int mode;

    public final PaywallActivity task;

    public PaywallTaskRunnable(PaywallActivity task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PaywallActivity.callOnProductDetailsLoaded(task);
                return;
            default:
                PaywallActivity.callOnProductDetailsFailed(task);
                return;
        }
    }
}

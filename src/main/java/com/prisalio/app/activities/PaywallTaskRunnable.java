package com.prisalio.app.activities;

/**
 * Mode 0 reports loaded product details; every other value reports failure, so an unexpected mode
 * reads as a failed load.
 */
public final class PaywallTaskRunnable implements Runnable {
    public final int mode;

    public final PaywallActivity$5 task;

    public PaywallTaskRunnable(PaywallActivity$5 task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PaywallActivity$5.callOnProductDetailsLoaded(task);
                return;
            default:
                PaywallActivity$5.callOnProductDetailsFailed(task);
                return;
        }
    }
}

/*
 * Defers a PaywallActivity connection callback: mode 0 calls the connected handler and any other
 * mode the disconnected one.
 */
package com.prisalio.app.activities;

public final class PaywallRunnable implements Runnable {
    public final int mode;

    public final PaywallActivity task;

    public PaywallRunnable(PaywallActivity task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PaywallActivity.callOnConnected(task);
                return;
            default:
                PaywallActivity.callOnDisconnected(task);
                return;
        }
    }
}

package com.prisalio.app.activities;

/**
 * Mode 0 runs the connected callback and any other value the disconnected one.
 */
public final class PaywallRunnable implements Runnable {
    public final int mode;

    public final PaywallActivity$3 task;

    public PaywallRunnable(PaywallActivity$3 task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PaywallActivity$3.callOnConnected(task);
                return;
            default:
                PaywallActivity$3.callOnDisconnected(task);
                return;
        }
    }
}

/*
 * Defers one of two ExitOfferActivity handlers, chosen by mode, so the call can be posted as a
 * Runnable. Mode 0 runs the disconnected handler and every other value runs the connected one.
 */
package com.prisalio.app.activities;

public final class ExitOfferRunnable implements Runnable {
    public final int mode;

    public final ExitOfferActivity activity;

    public ExitOfferRunnable(ExitOfferActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ExitOfferActivity.runDisconnectedHandler(activity);
                return;
            default:
                ExitOfferActivity.runConnectedHandler(activity);
                return;
        }
    }
}

package com.prisalio.app.activities;

/**
 * Mode 0 runs the disconnected handler and every other value the connected one. Callers' mode
 * numbers must follow this mapping.
 */
public final class ExitOfferRunnable implements Runnable {
    public final int mode;

    public final ExitOfferActivity$3 activity;

    public ExitOfferRunnable(ExitOfferActivity$3 activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ExitOfferActivity$3.runDisconnectedHandler(activity);
                return;
            default:
                ExitOfferActivity$3.runConnectedHandler(activity);
                return;
        }
    }
}

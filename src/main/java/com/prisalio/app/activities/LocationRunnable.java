/*
 * Lets one of two LocationActivity updates run as a Runnable, chosen by mode: 0 runs the UI action
 * and every other value runs the map layer update.
 */
package com.prisalio.app.activities;

public final class LocationRunnable implements Runnable {
    public final int mode;

    public final LocationActivity activity;

    public LocationRunnable(LocationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LocationActivity.callUpdateUiAction(activity);
                return;
            default:
                LocationActivity.callUpdateMapLayer(activity);
                return;
        }
    }
}

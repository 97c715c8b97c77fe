/*
 * Forwards clicks on the location screen to one of three LocationActivity static methods by mode,
 * passing the activity and the clicked view.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class LocationClickListener implements View.OnClickListener {
    public final int mode;

    public final LocationActivity activity;

    public LocationClickListener(LocationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                LocationActivity.callFinishClick(activity, view);
                return;
            case 1:
                LocationActivity.callLoadLocation(activity, view);
                return;
            // Mode 2 and any value outside 0 and 1 take the maps handler.
            default:
                LocationActivity.callOpenMapsClick(activity, view);
                return;
        }
    }
}

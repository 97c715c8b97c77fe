/*
 * Sends a click on the exit-offer screen to one of two static ExitOfferActivity handlers picked by
 * mode, passing the clicked view through unchanged.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class ExitOfferClickListener implements View.OnClickListener {
    public final int mode;

    public final ExitOfferActivity activity;

    public ExitOfferClickListener(ExitOfferActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ExitOfferActivity.handleCloseClick(activity, view);
                return;
            // Every mode except 0 reaches the subscribe handler.
            default:
                ExitOfferActivity.handleSubscribeClick(activity, view);
                return;
        }
    }
}

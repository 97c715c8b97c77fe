/*
 * Sends paywall button clicks to PaywallActivity: mode 0 goes to the close handler and every other
 * mode to the subscribe handler, each with the clicked view.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class PaywallClickListener implements View.OnClickListener {
    public final int mode;

    public final PaywallActivity activity;

    public PaywallClickListener(PaywallActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PaywallActivity.callCloseClick(activity, view);
                return;
            default:
                PaywallActivity.callSubscribeClick(activity, view);
                return;
        }
    }
}

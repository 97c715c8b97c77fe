/*
 * Click listener for one paywall plan that forwards the fixed planIndex and the clicked view to
 * one of two PaywallActivity select methods chosen by mode.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class PaywallPlanClickListener implements View.OnClickListener {
    public final int mode;

    public final PaywallActivity activity;

    /**
     * Fixed at construction, so each plan view needs its own listener instance.
     */
    public final int planIndex;

    public PaywallPlanClickListener(PaywallActivity activity, int planIndex, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.planIndex = planIndex;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PaywallActivity.callPackageSelect(activity, planIndex, view);
                return;
            default:
                PaywallActivity.callPackageSelectAlt(activity, planIndex, view);
                return;
        }
    }
}

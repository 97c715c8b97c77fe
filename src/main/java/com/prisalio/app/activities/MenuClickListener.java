/*
 * Routes clicks on the menu screen to one of nine MenuActivity static handlers chosen by mode,
 * each given the activity and the clicked view. Modes 1 and 3 call two different methods,
 * openPaywall and openPaywallFromView, so swapping those numbers changes which method runs.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class MenuClickListener implements View.OnClickListener {
    public final int mode;

    public final MenuActivity activity;

    public MenuClickListener(MenuActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MenuActivity.openMainScreen(activity, view);
                return;
            case 1:
                MenuActivity.openPaywall(activity, view);
                return;
            case 2:
                MenuActivity.openSplitTunnel(activity, view);
                return;
            case 3:
                MenuActivity.openPaywallFromView(activity, view);
                return;
            case 4:
                MenuActivity.openPrivacyPolicy(activity, view);
                return;
            case 5:
                MenuActivity.openRatePage(activity, view);
                return;
            case 6:
                MenuActivity.shareApp(activity, view);
                return;
            case 7:
                MenuActivity.sendSupportEmail(activity, view);
                return;
            // Mode 8 and any unlisted value go to the rewarded button handler.
            default:
                MenuActivity.handleRewardedButtonClick(activity, view);
                return;
        }
    }
}

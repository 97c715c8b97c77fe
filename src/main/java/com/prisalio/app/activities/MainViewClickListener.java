/*
 * Click listener for the main screen that forwards to one of ten MainActivity handlers by mode,
 * passing the activity and the clicked view. Modes 0 to 5 cover the six category cards, 6 and 7
 * the connect card button and server selection, 8 the premium button, and anything else the
 * location screen.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class MainViewClickListener implements View.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public MainViewClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                MainActivity.animateStreamingCardClick(activity, view);
                return;
            case 1:
                MainActivity.animateSocialCardClick(activity, view);
                return;
            case 2:
                MainActivity.animateBrowsersCardClick(activity, view);
                return;
            case 3:
                MainActivity.animateSportsCardClick(activity, view);
                return;
            case 4:
                MainActivity.animateMusicCardClick(activity, view);
                return;
            case 5:
                MainActivity.animateGamesCardClick(activity, view);
                return;
            case 6:
                MainActivity.onConnectCardButtonAnimated(activity, view);
                return;
            case 7:
                MainActivity.onSelectServerClick(activity, view);
                return;
            case 8:
                MainActivity.animateBuyPremiumClick(activity, view);
                return;
            // Mode 9 and every value outside 0 to 8 open the location screen.
            default:
                MainActivity.openLocationActivity(activity, view);
                return;
        }
    }
}

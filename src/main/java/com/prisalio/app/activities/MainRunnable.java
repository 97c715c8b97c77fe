/*
 * Wraps one MainActivity action in a Runnable so it can be posted or passed as a callback, with
 * the action picked by the mode given at construction. Modes 0 through 15 each map to their own
 * static MainActivity method. Any other value, such as 16 or a negative number, runs the browsers
 * category opener. Both fields are final, so one instance runs the same action however often it is
 * run.
 */
package com.prisalio.app.activities;

public final class MainRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Changing a case number changes which action an existing caller's mode value triggers,
        // because the numbers are the only link between the caller and the method.
        switch (mode) {
            case 0:
                MainActivity.openServerActivity(activity);
                return;
            case 1:
                MainActivity.openMenuFromMenuButton(activity);
                return;
            case 2:
                MainActivity.openGamesCategory(activity);
                return;
            case 3:
                MainActivity.onConnectButtonClick(activity);
                return;
            case 4:
                MainActivity.openSocialCategory(activity);
                return;
            case 5:
                MainActivity.resetDisconnectedState(activity);
                return;
            case 6:
                MainActivity.openMenuActivity(activity);
                return;
            case 7:
                MainActivity.finishDisconnect(activity);
                return;
            case 8:
                MainActivity.showSpecialOfferIfPending(activity);
                return;
            case 9:
                MainActivity.openMusicCategory(activity);
                return;
            case 10:
                MainActivity.tickDuration(activity);
                return;
            case 11:
                MainActivity.refreshConnectionViews(activity);
                return;
            case 12:
                MainActivity.openStreamingCategory(activity);
                return;
            case 13:
                MainActivity.openPaywall(activity);
                return;
            case 14:
                MainActivity.checkPremiumFromBackend(activity);
                return;
            case 15:
                MainActivity.openSportsCategory(activity);
                return;
            // Falls through for every unmatched mode, so a mistyped mode opens the browsers
            // category instead of failing.
            default:
                MainActivity.openBrowsersCategory(activity);
                return;
        }
    }
}

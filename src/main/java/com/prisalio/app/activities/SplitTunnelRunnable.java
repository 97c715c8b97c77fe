/*
 * Defers one of three SplitTunnelActivity steps picked by mode: 0 finishes loading, 1 shows
 * progress, and any other value loads the installed apps.
 */
package com.prisalio.app.activities;

public final class SplitTunnelRunnable implements Runnable {
    public final int mode;

    public final SplitTunnelActivity activity;

    public SplitTunnelRunnable(SplitTunnelActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                SplitTunnelActivity.invokeFinishLoad(activity);
                return;
            case 1:
                SplitTunnelActivity.invokeShowProgress(activity);
                return;
            default:
                SplitTunnelActivity.invokeLoadInstalledApps(activity);
                return;
        }
    }
}

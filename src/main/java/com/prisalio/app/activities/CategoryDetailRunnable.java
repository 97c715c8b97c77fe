/*
 * Runs one of three CategoryDetailActivity entry points on the held activity, picked by caseIndex:
 * 0 refreshes the connect button, 1 toggles the VPN connection, and any other value retries the
 * connection after a delay.
 */
package com.prisalio.app.activities;

public final class CategoryDetailRunnable implements Runnable {
    public final int caseIndex;
    public final CategoryDetailActivity activity;


    public CategoryDetailRunnable(final CategoryDetailActivity activity, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The default label is written first, but Java still matches cases 0 and 1 before falling
        // back to it.
        switch (this.caseIndex) {
            default: {
                CategoryDetailActivity.retryConnectAfterDelay(this.activity);
                break;
            }
            case 1: {
                CategoryDetailActivity.toggleVpnConnection(this.activity);
                break;
            }
            case 0: {
                CategoryDetailActivity.refreshConnectButton(this.activity);
                break;
            }
        }
    }


}

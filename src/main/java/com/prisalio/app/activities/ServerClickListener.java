/*
 * Forwards a click to a ServerActivity handler chosen by caseIndex: 0 runs the finish handler and
 * every other value runs the retry handler, both given the clicked view.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class ServerClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final ServerActivity activity;


    public ServerClickListener(final ServerActivity activity, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.caseIndex) {
            default: {
                ServerActivity.onRetryClicked(this.activity, view);
                break;
            }
            case 0: {
                ServerActivity.onFinishClicked(this.activity, view);
                break;
            }
        }
    }
}

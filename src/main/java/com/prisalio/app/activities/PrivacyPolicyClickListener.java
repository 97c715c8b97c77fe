/*
 * Forwards clicks on the privacy policy screen to PrivacyPolicyActivity. Mode 0 goes to the accept
 * handler and any other mode to the close handler, both given the clicked view.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final int mode;

    public final PrivacyPolicyActivity activity;

    public PrivacyPolicyClickListener(PrivacyPolicyActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PrivacyPolicyActivity.onAcceptClicked(activity, view);
                return;
            default:
                PrivacyPolicyActivity.onCloseClicked(activity, view);
                return;
        }
    }
}

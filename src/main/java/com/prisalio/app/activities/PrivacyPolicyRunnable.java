/*
 * Defers one of two PrivacyPolicyActivity handlers that enable acceptance: mode 0 uses the
 * response variant and any other mode the failure variant.
 */
package com.prisalio.app.activities;

public final class PrivacyPolicyRunnable implements Runnable {
    public final int mode;

    public final PrivacyPolicyActivity task;

    public PrivacyPolicyRunnable(PrivacyPolicyActivity task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                PrivacyPolicyActivity.enableAcceptOnResponse(task);
                return;
            default:
                PrivacyPolicyActivity.enableAcceptOnFailure(task);
                return;
        }
    }
}

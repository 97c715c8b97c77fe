/*
 * Dialog button listener shared by two activities. Modes 0 and 1 go to MainActivity's VPN
 * permission handlers, and any other mode goes to PrivacyPolicyActivity's exit confirmation; each
 * receives the dialog and the pressed button index.
 */
package com.prisalio.app.activities;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final androidx.appcompat.app.AppCompatActivity activity;

    public MainDialogClickListener(androidx.appcompat.app.AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // Modes 0 and 1 throw ClassCastException if the stored activity is not a
                // MainActivity.
                MainActivity.onVpnPermissionGranted((MainActivity) activity, dialog, which);
                return;
            case 1:
                MainActivity.onVpnPermissionDenied((MainActivity) activity, dialog, which);
                return;
            default:
                PrivacyPolicyActivity.onExitConfirmed((PrivacyPolicyActivity) activity, dialog, which);
                return;
        }
    }
}

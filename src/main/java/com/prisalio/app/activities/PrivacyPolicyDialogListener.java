/*
 * Stateless dialog listener that passes the dialog and the pressed button index to
 * PrivacyPolicyActivity.dismissDialog.
 */
package com.prisalio.app.activities;

import android.content.DialogInterface;

public final class PrivacyPolicyDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrivacyPolicyActivity.dismissDialog(dialog, which);
    }
}

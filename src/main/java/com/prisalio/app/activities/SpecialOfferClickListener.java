/*
 * Forwards a click to a SpecialOfferActivity handler chosen by caseIndex: 0 runs the close handler
 * and any other value runs the subscribe handler, each receiving the activity and the clicked
 * view.
 */
package com.prisalio.app.activities;

import android.view.View;

public final class SpecialOfferClickListener implements View.OnClickListener {
    public final int caseIndex;
    public final SpecialOfferActivity activity;


    public SpecialOfferClickListener(final SpecialOfferActivity activity, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.caseIndex) {
            default: {
                SpecialOfferActivity.runSubscribeClick(this.activity, view);
                break;
            }
            case 0: {
                SpecialOfferActivity.runCloseClick(this.activity, view);
                break;
            }
        }
    }


}

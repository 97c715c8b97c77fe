package com.prisalio.app.activities;

/**
 * Runnable for SpecialOfferActivity: caseIndex 0 invokes the disconnected callback, and any
 * other value invokes the connected one.
 */
public final class SpecialOfferTaskRunnable implements Runnable {
    public final int caseIndex;
    public final SpecialOfferActivity target;


    public SpecialOfferTaskRunnable(final SpecialOfferActivity target, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            default: {
                SpecialOfferActivity.invokeConnectedCallback(this.target);
                break;
            }
            case 0: {
                SpecialOfferActivity.invokeDisconnectedCallback(this.target);
                break;
            }
        }
    }


}

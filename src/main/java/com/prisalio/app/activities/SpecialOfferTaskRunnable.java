package com.prisalio.app.activities;

/**
 * Runnable for SpecialOfferActivity$3: caseIndex 0 invokes the disconnected callback, and any
 * other value invokes the connected one.
 */
public final class SpecialOfferTaskRunnable implements Runnable {
    public final int caseIndex;
    public final SpecialOfferActivity$3 target;


    public SpecialOfferTaskRunnable(final SpecialOfferActivity$3 target, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            default: {
                SpecialOfferActivity$3.invokeConnectedCallback(this.target);
                break;
            }
            case 0: {
                SpecialOfferActivity$3.invokeDisconnectedCallback(this.target);
                break;
            }
        }
    }


}

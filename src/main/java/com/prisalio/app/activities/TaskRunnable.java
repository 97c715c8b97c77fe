/*
 * Runs one static entry point on target, picked by caseIndex: 0 launches CategoryDetailActivity's
 * pending app, 1 and 3 handle ExitOfferActivity's product-details failure and subscribe-button
 * enabling, 2 and 5 run SpecialOfferActivity's products-failed and purchase-reset tasks, 4 enables
 * PaywallActivity's subscribe button, and any other value runs SplashActivity's ad-then-navigate
 * step.
 */
package com.prisalio.app.activities;

public final class TaskRunnable implements Runnable {
    public final int caseIndex;
    /**
     * Typed as Object and cast per case, so target must be the activity type its caseIndex expects
     * or run throws ClassCastException.
     */
    public final Object target;


    public TaskRunnable(final Object target, final int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            default: {
                SplashActivity.runShowAppOpenAndGoMain((SplashActivity)this.target);
                break;
            }
            case 0: {
                CategoryDetailActivity.launchPendingApp((CategoryDetailActivity)this.target);
                break;
            }
            case 1: {
                ExitOfferActivity.handleProductDetailsFailure((ExitOfferActivity)this.target);
                break;
            }
            case 2: {
                SpecialOfferActivity.invokeProductsFailedCallback((SpecialOfferActivity)this.target);
                break;
            }
            case 3: {
                ExitOfferActivity.enableSubscribeButton((ExitOfferActivity)this.target);
                break;
            }
            case 4: {
                PaywallActivity.callEnableSubscribeButton((PaywallActivity)this.target);
                break;
            }
            case 5: {
                SpecialOfferActivity.runResetPurchaseStateTask((SpecialOfferActivity)this.target);
                break;
            }
        }
    }
}

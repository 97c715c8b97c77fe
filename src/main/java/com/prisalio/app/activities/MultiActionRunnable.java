/*
 * Runs one of four actions spread over different activities, chosen by mode, with target and
 * argument stored as Objects and cast only inside run. Mode 0 expects an AppsAdapter and an
 * AppItem, modes 1 and 2 an activity and a Map, and any other mode a LocationActivity and a
 * String. A mismatched pair throws ClassCastException only when run, not when constructed.
 */
package com.prisalio.app.activities;

import com.prisalio.app.model.AppItem;

import java.util.Map;

public final class MultiActionRunnable implements Runnable {
    public final int mode;

    public final Object target;

    public final Object argument;

    public MultiActionRunnable(Object target, Object argument, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CategoryDetailActivity.AppsAdapter.dispatchAppClick((CategoryDetailActivity.AppsAdapter) target, (AppItem) argument);
                return;
            case 1:
                ExitOfferActivity.handleProductDetailsLoaded((ExitOfferActivity) target, (Map) argument);
                return;
            case 2:
                SpecialOfferActivity.invokeProductsLoadedCallback((SpecialOfferActivity) target, (Map) argument);
                return;
            default:
                LocationActivity.callShowErrorAction((LocationActivity) target, (String) argument);
                return;
        }
    }
}

/*
 * Groups the paywall switches and products: a product list each for the normal and trial paywalls,
 * and a single product each for the exit and special offers.
 */
package com.prisalio.app.model;

import java.util.List;

/** Paywall and offer settings from api/settings. */
public class PaywallConfig {
    public boolean normalPaywallEnabled;
    public boolean normalTrialEnabled;
    public boolean exitOfferEnabled;
    public boolean specialOfferEnabled;
    /**
     * Both timing values are in seconds. An absent JSON value leaves a primitive int at 0.
     */
    public int specialOfferShowAfterSeconds;
    public int specialOfferTimerSeconds;
    public List<PaywallProduct> normalPaywallProducts;
    public List<PaywallProduct> normalTrialProducts;
    public PaywallProduct exitOfferProduct;
    public PaywallProduct specialOfferProduct;

    public static class PaywallProduct {
        public String productId;
        public int discountPercent;
    }
}

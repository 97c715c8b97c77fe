/*
 * Turns a discounted Play subscription price back into the full price for display: it takes the
 * first pricing phase of the first offer, converts micros to units, divides by one minus the
 * discount and formats the result in that phase's currency.
 */
package com.prisalio.app.utils;

import com.android.billingclient.api.ProductDetails;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

/** Price helpers for the paywall and offer screens. */
public class CurrencyConverter {

    /**
     * The price before the discount, from the first pricing phase of the first subscription
     * offer: price / (1 - discount / 100), formatted in that phase's currency. Null when there are
     * no details or offers, or the discount is not between 1 and 99.
     */
    public static String calculateOriginalPrice(int discountPercent, ProductDetails details) {
        if (details == null || discountPercent < 1 || discountPercent > 99) {
            return null;
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        // The first offer must have at least one pricing phase; an empty list throws here instead
        // of returning null.
        ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
        double price = phase.getPriceAmountMicros() / 1_000_000.0;
        // Example: 4_990_000 micros is 4.99, and with 50 percent off, 4.99 / 0.5 gives 9.98.
        double original = price / (1 - discountPercent / 100.0);

        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(phase.getPriceCurrencyCode());
        format.setCurrency(currency);
        // Both fraction limits follow the currency, two places for USD and none for JPY, while the
        // symbol placement comes from the device's default locale.
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format.format(original);
    }
}

/*
 * Shows a single discounted subscription offer, then sends the user back to MainActivity. On
 * create it binds views and connects billing; either connection outcome fetches server settings,
 * stores the exit-offer product, asks billing for its details and fills the price, discount, trial
 * and terms texts. Tapping subscribe launches the store purchase, whose success is sent to the
 * server for verification with up to three attempts, then acknowledged, after which the premium
 * flag and expiry are saved. Missing settings, a failed settings call, back, close or a failed
 * acknowledgment all route to MainActivity. The isPurchasing flag keeps one purchase in flight at
 * a time.
 */
package com.prisalio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.prisalio.app.R;
import com.prisalio.app.billing.BillingHelper;
import com.prisalio.app.model.PaywallConfig;
import com.prisalio.app.model.PurchaseVerifyRequest;
import com.prisalio.app.model.PurchaseVerifyResponse;
import com.prisalio.app.model.SettingsResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.CurrencyConverter;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExitOfferActivity extends AppCompatActivity {

    private static final String TAG = "ExitOfferActivity";

    // Views
    private ProgressBar progress;
    private TextView priceText;
    private TextView oldPriceText;
    private TextView discountText;
    private Button subscribeButton;
    private View closeButton;

    // Service managers
    private Prefs prefs;
    private BillingHelper billingHelper;

    // Data
    private PaywallConfig.PaywallProduct product;
    /**
     * Set by onSubscribeClick and cleared only by resetPurchaseState, so after a successful
     * acknowledgment it stays true while the activity finishes.
     */
    private boolean isPurchasing = false;

    // Entry points used by the shared callback classes
    public static void handleCloseClick(ExitOfferActivity activity, View view) {
        activity.handleCloseClick(view);
    }

    public static void handleSubscribeClick(ExitOfferActivity activity, View view) {
        activity.handleSubscribeClick(view);
    }

    public static void enableSubscribeButton(ExitOfferActivity activity) {
        activity.enableSubscribeButton();
    }

    /**
     * Both connection outcomes load the offer, so the settings request is made whether or not
     * billing connected.
     */
    public static void runConnectedHandler(ExitOfferActivity activity) {
        activity.loadOffer();
    }

    public static void runDisconnectedHandler(ExitOfferActivity activity) {
        activity.loadOffer();
    }

    /**
     * Requires product to have been set by loadOffer; a map without that ID gives null details,
     * which displayOffer shows as "N/A".
     */
    public static void handleProductDetailsLoaded(ExitOfferActivity activity, Map<String, ProductDetails> detailsMap) {
        activity.displayOffer(detailsMap.get(activity.product.productId));
    }

    public static void handleProductDetailsFailure(ExitOfferActivity activity) {
        activity.displayOffer(null);
    }

    /**
     * Each retry entry advances the attempt index by one; the cap on attempts is checked inside
     * verifyPurchaseWithRetry's callbacks, not here.
     */
    public static void retryAfterResponse(ExitOfferActivity activity, Purchase purchase, int index) {
        activity.verifyPurchaseWithRetry(purchase, index + 1);
    }

    public static void retryAfterFailure(ExitOfferActivity activity, Purchase purchase, int index) {
        activity.verifyPurchaseWithRetry(purchase, index + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Use dynamic layout resolution
        setContentView(Res.layout(this, "activity_exit_offer"));

        // Receives the premium flag and expiry once a purchase is acknowledged.
        prefs = new Prefs(this);

        // Initialize views with dynamic resource IDs
        progress = findViewById(Res.id(this, "progress"));
        priceText = findViewById(Res.id(this, "exit_price"));
        oldPriceText = findViewById(Res.id(this, "exit_old_price"));
        discountText = findViewById(Res.id(this, "exit_discount"));
        subscribeButton = findViewById(Res.id(this, "exit_subscribe_button"));
        closeButton = findViewById(Res.id(this, "exit_close_button"));

        // Close button
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> handleCloseClick(v));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // Handle back button with modern API
        setupBackPressHandler();

        // Subscribe button
        if (subscribeButton != null) {
            subscribeButton.setOnClickListener(v -> handleSubscribeClick(v));
        }

        // Initialize billing
        initBilling();
    }

    private void setupBackPressHandler() {
        // Registered against this activity's lifecycle and enabled from the start, so back always
        // opens MainActivity instead of just closing the offer.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goToMainActivity();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private void handleCloseClick(View v) {
        goToMainActivity();
    }

    private void handleSubscribeClick(View v) {
        onSubscribeClick();
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the activities
        // above it instead of stacking a new copy; finish then closes this offer.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingHelper is only non-null once initBilling has run.
        if (billingHelper != null) {
            billingHelper.disconnect();
        }
    }

    // ==================== BILLING ====================

    private void initBilling() {
        billingHelper = new BillingHelper(this);

        billingHelper.setPurchaseListener(new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                verifyPurchase(purchase);
            }

            @Override
            public void onPurchaseFailed(String error) {
                resetPurchaseState();
                // Only the exact "Canceled" string is silent; every other error resets the button
                // and shows a toast with the error text.
                if (!"Canceled".equals(error)) {
                    Toast.makeText(ExitOfferActivity.this,
                            getString(R.string.premium_purchase_failed, error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        billingHelper.connect(new BillingHelper.ConnectionListener() {
            @Override
            public void onConnected() {
                // loadOffer changes view visibility, so it is posted to the UI thread rather than
                // run on the listener's thread.
                runOnUiThread(() -> loadOffer());
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> loadOffer());
            }
        });
    }

    private void loadOffer() {
        if (progress != null) progress.setVisibility(View.VISIBLE);

        ApiService api = ApiClient.get().create(ApiService.class);
        api.getSettings().enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                if (progress != null) progress.setVisibility(View.GONE);

                // Any missing link in the chain from response to exitOfferProduct skips the offer
                // entirely.
                if (!response.isSuccessful() || response.body() == null ||
                        response.body().paywallConfig == null ||
                        response.body().paywallConfig.exitOfferProduct == null) {
                    goToMainActivity();
                    return;
                }

                // Kept in a field because displayOffer, onSubscribeClick and the detail lookup all
                // read product.productId later.
                product = response.body().paywallConfig.exitOfferProduct;
                loadProductDetails();
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
                if (progress != null) progress.setVisibility(View.GONE);
                goToMainActivity();
            }
        });
    }

    private void loadProductDetails() {
        List<String> productIds = Collections.singletonList(product.productId);

        billingHelper.loadProductDetails(productIds, new BillingHelper.ProductDetailsListener() {
            @Override
            public void onProductDetailsLoaded(Map<String, ProductDetails> detailsMap) {
                runOnUiThread(() -> {
                    // The map can lack this ID, in which case details is null and the offer shows
                    // without store data.
                    ProductDetails details = detailsMap.get(product.productId);
                    displayOffer(details);
                });
            }

            @Override
            public void onProductDetailsFailed(String error) {
                runOnUiThread(() -> displayOffer(null));
            }
        });
    }

    private void displayOffer(ProductDetails details) {
        // Get price
        String priceStr = (details != null) ? getGooglePrice(details) : "N/A";
        if (priceText != null) {
            priceText.setText(priceStr);
            // The price view is always hidden; the price reaches the user only through the
            // description template below.
            priceText.setVisibility(View.GONE);
        }

        // Show old price and discount if configured
        if (product.discountPercent > 0) {
            // If this returns null, the strike-through view keeps whatever text and visibility it
            // already had.
            String oldPrice = CurrencyConverter.calculateOriginalPrice(product.discountPercent, details);
            if (oldPrice != null && oldPriceText != null) {
                oldPriceText.setText(oldPrice);
                oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                oldPriceText.setVisibility(View.VISIBLE);
            }

            if (discountText != null) {
                // For a discountPercent of 40 this shows "-40%".
                discountText.setText(String.format("-%d%%", product.discountPercent));
                discountText.setVisibility(View.VISIBLE);
            }
        } else {
            if (oldPriceText != null) oldPriceText.setVisibility(View.GONE);
            if (discountText != null) discountText.setVisibility(View.GONE);
        }

        // Update UI with trial info
        if (details != null) {
            // Falls back to 3 when no free trial phase can be read.
            int trialDays = getTrialDays(details);

            String billingPeriod = getBillingPeriodShort(details);
            TextView descriptionText = findViewById(Res.id(this, "exit_price_description"));
            if (descriptionText != null) {
                String template = getString(Res.string(this, "exit_offer_trial_description"));
                // Template arguments are, in order, trial days, price and short period, for
                // example 7, the formatted price and the short month label.
                String description = String.format(template, trialDays, priceStr, billingPeriod);
                descriptionText.setText(description);
            }

            // This local shadows the field but resolves the same view ID, so it updates the same
            // button.
            Button subscribeButton = findViewById(Res.id(this, "exit_subscribe_button"));
            if (subscribeButton != null) {
                String template = getString(Res.string(this, "exit_offer_subscribe_button"));
                String buttonText = String.format(template, trialDays);
                subscribeButton.setText(buttonText);
            }

            // Update subscription terms text
            TextView termsText = findViewById(Res.id(this, "subscription_terms_text"));
            if (termsText != null) {
                String billingPeriodText = getBillingPeriodText(details);
                String template = getString(Res.string(this, "subscription_terms_template"));
                String termsString = String.format(template, billingPeriodText);
                termsText.setText(termsString);
            }
        }
    }

    /**
     * Reads the first phase's billing period of the first offer as an ISO 8601 duration, for
     * example "P1M". Only P1W, P1M, P1Y and P3M are mapped; anything else, such as a free trial
     * phase of "P7D", or any exception returns the short month label.
     */
    private String getBillingPeriodShort(ProductDetails details) {
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                String period = phases.get(0).getBillingPeriod();

                if (period.equals("P1W")) return getString(Res.string(this, "billing_period_week_short"));
                if (period.equals("P1M")) return getString(Res.string(this, "billing_period_month_short"));
                if (period.equals("P1Y")) return getString(Res.string(this, "billing_period_year_short"));
                if (period.equals("P3M")) return getString(Res.string(this, "billing_period_3months_short"));
            }
        } catch (Exception e) {
            // Fallback
        }
        return getString(Res.string(this, "billing_period_month_short"));
    }

    /**
     * Same lookup as getBillingPeriodShort but returns the long label; unmapped periods and errors
     * return the monthly label.
     */
    private String getBillingPeriodText(ProductDetails details) {
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                String period = phases.get(0).getBillingPeriod();

                // Convert to readable text using string resources
                if (period.equals("P1W")) return getString(Res.string(this, "billing_period_weekly"));
                if (period.equals("P1M")) return getString(Res.string(this, "billing_period_monthly"));
                if (period.equals("P1Y")) return getString(Res.string(this, "billing_period_yearly"));
                if (period.equals("P3M")) return getString(Res.string(this, "billing_period_quarterly"));
            }
        } catch (Exception e) {
            // Fallback to default
        }
        // Default fallback
        return getString(Res.string(this, "billing_period_monthly"));
    }

    /**
     * Counts a trial only when the first offer has at least two phases and the first costs 0
     * micros. A period of "P7D" strips to "7" and returns 7; a period such as "P1W" does not end
     * in D and returns the default 3, as do parse errors.
     */
    private int getTrialDays(ProductDetails details) {
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                if (phases.size() > 1) {
                    ProductDetails.PricingPhase firstPhase = phases.get(0);
                    if (firstPhase.getPriceAmountMicros() == 0) {
                        String period = firstPhase.getBillingPeriod();
                        if (period.startsWith("P") && period.endsWith("D")) {
                            String daysStr = period.substring(1, period.length() - 1);
                            return Integer.parseInt(daysStr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fallback
        }
        return 3;
    }

    /**
     * When the first phase is a free trial, this is that phase's price, not the recurring one.
     */
    private String getGooglePrice(ProductDetails details) {
        try {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                return phases.get(0).getFormattedPrice();
            }
        } catch (Exception e) {
            // Fallback
        }
        // Reached when there are no subscription offers or the lookup threw.
        return null;
    }

    /**
     * Runs only after the server accepted the purchase; the expiry it saves is the value the
     * server returned.
     */
    private void acknowledgePurchase(Purchase p, long expiry) {
        billingHelper.acknowledgePurchase(p, new BillingHelper.AcknowledgeListener() {
            @Override
            public void onAcknowledgeSuccess() {
                prefs.setPremium(true);
                prefs.setExpiry(expiry);

                Intent intent = new Intent(ExitOfferActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TOP replaces any existing MainActivity with a fresh start
                // now that premium is saved.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onAcknowledgeFailed(String error) {
                // A failed acknowledgment saves no premium state and still leaves the offer
                // screen.
                resetPurchaseState();
                goToMainActivity();
            }
        });
    }

    private void enableSubscribeButton() {
        if (subscribeButton != null) {
            subscribeButton.setEnabled(true);
        }
    }

    private void onSubscribeClick() {
        // Ignores taps while a purchase is in flight or before loadOffer has stored a product.
        if (isPurchasing || product == null) return;

        isPurchasing = true;

        // The button stays disabled until resetPurchaseState re-enables it.
        if (subscribeButton != null) subscribeButton.setEnabled(false);

        billingHelper.launchPurchaseFlow(product.productId);
    }

    private void resetPurchaseState() {
        isPurchasing = false;
        // Posted to the UI thread because the billing and network callbacks that call this may
        // arrive off it.
        runOnUiThread(this::enableSubscribeButton);
    }

    private void verifyPurchase(Purchase p) {
        verifyPurchaseWithRetry(p, 0);
    }

    /**
     * Attempts are numbered 0, 1 and 2, so at most three requests go out. After a rejected or
     * failed attempt the next is scheduled after (retryCount + 1) × 2000 ms: 2000 ms after attempt
     * 0, 4000 ms after attempt 1. After attempt 2 fails the purchase state resets and a toast is
     * shown.
     */
    private void verifyPurchaseWithRetry(Purchase p, int retryCount) {
        if (progress != null) progress.setVisibility(View.VISIBLE);

        String deviceId = DeviceId.get(this);
        // Only the purchase's first product ID is sent for verification.
        String productId = p.getProducts().get(0);
        String token = p.getPurchaseToken();

        PurchaseVerifyRequest request = new PurchaseVerifyRequest();
        request.deviceId = deviceId;
        request.productId = productId;
        request.token = token;
        // Price and currency are filled only when billingHelper exists; otherwise those request
        // fields keep their defaults.
        if (billingHelper != null) {
            request.price = billingHelper.getPrice(productId);
            request.currency = billingHelper.getCurrency(productId);
        }

        ApiService api = ApiClient.get().create(ApiService.class);
        api.verifyPurchase(request).enqueue(new Callback<PurchaseVerifyResponse>() {
            @Override
            public void onResponse(Call<PurchaseVerifyResponse> call, Response<PurchaseVerifyResponse> response) {
                if (progress != null) progress.setVisibility(View.GONE);

                // The server must answer with ok set; an HTTP error, empty body or ok false all
                // count as a failed attempt.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    acknowledgePurchase(p, response.body().subscriptionExpiry);
                } else {
                    if (retryCount < 2) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            verifyPurchaseWithRetry(p, retryCount + 1);
                        }, (retryCount + 1) * 2000);
                    } else {
                        resetPurchaseState();
                        // A server rejection after the last attempt shows the verification-failed
                        // message, while a network failure shows the network-error message.
                        Toast.makeText(ExitOfferActivity.this,
                                R.string.premium_verification_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseVerifyResponse> call, Throwable t) {
                if (progress != null) progress.setVisibility(View.GONE);

                if (retryCount < 2) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        verifyPurchaseWithRetry(p, retryCount + 1);
                    }, (retryCount + 1) * 2000);
                } else {
                    resetPurchaseState();
                    Toast.makeText(ExitOfferActivity.this,
                            R.string.premium_network_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

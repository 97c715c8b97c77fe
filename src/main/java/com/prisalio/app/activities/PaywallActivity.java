/*
 * Shows a subscription paywall. It connects to the billing helper, fetches a paywall configuration
 * from the server, lists the configured products with their store prices, and then buys, verifies
 * with the server and acknowledges the chosen one. Control runs onCreate, initBilling, connect,
 * loadConfig, loadProducts, loadProductDetails and displayProducts, and each row tap re-renders
 * through selectPackage. currentProducts and selectedIndex are shared by list rendering, the terms
 * text and the subscribe click, while isPurchasing blocks a second purchase until
 * resetPurchaseState clears it. After verification and acknowledgement, premium state is saved to
 * Prefs and MainActivity opens.
 */
package com.prisalio.app.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaywallActivity extends AppCompatActivity {

    private static final String TAG = "PaywallActivity";
    /**
     * Boolean intent extra. When it is true, the close button and the back key go to showExitOffer
     * instead of just finishing.
     */
    public static final String EXTRA_FROM_SPLASH = "from_splash";

    private Switch trialSwitch;
    private ProgressBar progress;

    private PaywallConfig config;
    /**
     * Products for the mode now shown, trial or normal. loadProducts clears and refills it, and
     * each position here matches the row at the same position in packagesContainer.
     */
    private List<PaywallConfig.PaywallProduct> currentProducts = new ArrayList<>();
    /**
     * A value of -1 means nothing is selected. loadProducts resets it to 0 whenever it finds
     * products, and readers check it against the bounds of currentProducts.
     */
    private int selectedIndex = -1;

    private TextView trialSwitchLabel;
    private LinearLayout trialSwitchContainer;
    private LinearLayout packagesContainer;
    private Button subscribeButton;
    private View closeButton;

    private BillingHelper billingHelper;
    private boolean fromSplash = false;
    /**
     * Set when a purchase flow starts and cleared only by resetPurchaseState, so subscribe taps
     * during a purchase are ignored.
     */
    private boolean isPurchasing = false;
    private Prefs prefs;
    private TextView trialInfoText;

    // Entry points used by the shared callback classes
    public static void callCloseClick(PaywallActivity activity, View view) {
        activity.onCloseClick();
    }

    public static void callSubscribeClick(PaywallActivity activity, View view) {
        activity.onSubscribeClick();
    }

    public static void callPackageSelect(PaywallActivity activity, int index, View view) {
        activity.selectPackage(index);
    }

    public static void callPackageSelectAlt(PaywallActivity activity, int index, View view) {
        activity.selectPackage(index);
    }

    /**
     * Enables the button again without clearing isPurchasing.
     */
    public static void callEnableSubscribeButton(PaywallActivity activity) {
        if (activity.subscribeButton != null) activity.subscribeButton.setEnabled(true);
    }

    /**
     * Connect and disconnect both load the config, as the instance listener in initBilling does.
     */
    public static void callOnConnected(PaywallActivity activity) {
        activity.loadConfig();
    }

    public static void callOnDisconnected(PaywallActivity activity) {
        activity.loadConfig();
    }

    /**
     * Success and failure both redraw the list. Rows without store details then show fallback
     * text.
     */
    public static void callOnProductDetailsLoaded(PaywallActivity activity) {
        activity.displayProducts();
    }

    public static void callOnProductDetailsFailed(PaywallActivity activity) {
        activity.displayProducts();
    }

    /**
     * Both forwarders continue verification with a count one higher than the index passed, so
     * index 0 resumes as the second attempt.
     */
    public static void callOnResponse(PaywallActivity activity, Purchase purchase, int index) {
        activity.verifyPurchaseWithRetry(purchase, index + 1);
    }

    public static void callOnFailure(PaywallActivity activity, Purchase purchase, int index) {
        activity.verifyPurchaseWithRetry(purchase, index + 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Res.layout(this, "activity_paywall"));
        fromSplash = getIntent().getBooleanExtra(EXTRA_FROM_SPLASH, false);
        prefs = new Prefs(this);

        progress = findViewById(Res.id(this, "progress"));
        trialSwitch = findViewById(Res.id(this, "trial_switch"));
        packagesContainer = findViewById(Res.id(this, "packages_container"));
        subscribeButton = findViewById(Res.id(this, "subscribe_button"));
        closeButton = findViewById(Res.id(this, "close_button"));
        trialSwitchLabel = findViewById(Res.id(this, "trial_switch_label"));
        trialSwitchContainer = findViewById(Res.id(this, "trial_switch_container"));
        trialInfoText = findViewById(Res.id(this, "trial_info_text"));

        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(v -> onCloseClick());
        }

        // The back handler is registered before billing starts, so a back press during loading is
        // treated like a close click.
        setupBackPressHandler();

        if (trialSwitch != null) {
            trialSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Toggling the switch rebuilds the list from the trial or normal set and moves the
                // selection back to the first row.
                loadProducts(isChecked);

                if (trialInfoText != null) {
                    trialInfoText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }

                if (trialSwitchContainer != null) {
                    if (isChecked) {
                        trialSwitchContainer.setBackgroundResource(R.drawable.trial_switch_on_bg);
                    } else {
                        trialSwitchContainer.setBackgroundResource(R.drawable.trial_switch_off_bg);
                    }
                }
            });
        }

        if (subscribeButton != null) {
            subscribeButton.setOnClickListener(v -> onSubscribeClick());
        }

        // Billing starts last because its connection callback loads config and writes to the views
        // found above.
        initBilling();
    }

    private void onCloseClick() {
        // When opened from splash, closing leads to the exit offer or the main screen rather than
        // back to splash.
        if (fromSplash) {
            showExitOffer();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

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
                // The error string "Canceled" from BillingHelper gets no toast. Any other error is
                // shown with its message, and in both cases the subscribe button is enabled again.
                if (!"Canceled".equals(error)) {
                    Toast.makeText(PaywallActivity.this, getString(R.string.premium_purchase_failed, error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        billingHelper.connect(new BillingHelper.ConnectionListener() {
            @Override
            public void onConnected() {
                // The call is posted to the UI thread because loadConfig changes views.
                runOnUiThread(() -> loadConfig());
            }

            @Override
            public void onDisconnected() {
                // Config still loads after a disconnect, so the paywall shows rows and the prices
                // fall back.
                runOnUiThread(() -> loadConfig());
            }
        });
    }

    private void loadConfig() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        // On Android, Retrofit delivers these callbacks on the main thread, so views are changed
        // directly inside them.
        ApiService apiService = ApiClient.get().create(ApiService.class);
        apiService.getSettings().enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // Success needs a successful response, a body and a paywallConfig. If any is
                // missing, config stays as it was, so switch toggles do nothing until a config has
                // arrived.
                if (response.isSuccessful() && response.body() != null && response.body().paywallConfig != null) {
                    config = response.body().paywallConfig;

                    if (trialSwitch != null) {
                        // The same trial flag shows or hides the switch, its label and its
                        // container together.
                        trialSwitch.setVisibility(config.normalTrialEnabled ? View.VISIBLE : View.GONE);
                    }
                    if (trialSwitchLabel != null) {
                        trialSwitchLabel.setVisibility(config.normalTrialEnabled ? View.VISIBLE : View.GONE);
                    }
                    if (trialSwitchContainer != null) {
                        trialSwitchContainer.setVisibility(config.normalTrialEnabled ? View.VISIBLE : View.GONE);
                    }

                    // The first load uses the switch's current state, so an already checked switch
                    // shows trial products.
                    loadProducts(trialSwitch != null && trialSwitch.isChecked());
                } else {
                    Toast.makeText(PaywallActivity.this, R.string.premium_no_packages, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
                Toast.makeText(PaywallActivity.this, R.string.premium_network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void loadProducts(boolean isTrialEnabled) {
        // Switch toggles before the settings response arrive are ignored.
        if (config == null) {
            return;
        }

        currentProducts.clear();

        // The trial list is used only when the switch is on, the config allows trials and the list
        // is not null. Otherwise the normal list is used, and it may be null, which leaves the
        // list empty.
        if (isTrialEnabled && config.normalTrialEnabled && config.normalTrialProducts != null) {
            currentProducts.addAll(config.normalTrialProducts);
        } else if (config.normalPaywallProducts != null) {
            currentProducts.addAll(config.normalPaywallProducts);
        }

        // With no products the method returns before changing the selection or calling billing, so
        // the rows already on screen stay.
        if (currentProducts.isEmpty()) {
            Toast.makeText(this, R.string.premium_no_packages, Toast.LENGTH_SHORT).show();
            return;
        }

        // Every reload selects the first row.
        selectedIndex = 0;

        ArrayList<String> productIds = new ArrayList<>();
        for (PaywallConfig.PaywallProduct product : currentProducts) {
            productIds.add(product.productId);
        }

        // Both outcomes redraw. Details are kept in billingHelper and read back through
        // getProductDetails.
        billingHelper.loadProductDetails(productIds, new BillingHelper.ProductDetailsListener() {
            @Override
            public void onProductDetailsLoaded(Map<String, ProductDetails> productDetailsMap) {
                runOnUiThread(() -> displayProducts());
            }

            @Override
            public void onProductDetailsFailed(String error) {
                runOnUiThread(() -> displayProducts());
            }
        });
    }

    private void displayProducts() {
        if (packagesContainer == null) {
            return;
        }

        // The whole list is rebuilt on each call, so the highlight and radio state come only from
        // selectedIndex.
        packagesContainer.removeAllViews();

        // Covers a redraw that happens before loadProducts has set any selection.
        if (selectedIndex == -1 && !currentProducts.isEmpty()) {
            selectedIndex = 0;
        }

        for (int i = 0; i < currentProducts.size(); i++) {
            final int index = i;
            PaywallConfig.PaywallProduct product = currentProducts.get(i);

            // This is null when the store details did not load. The title then shows the product
            // id and the price shows "N/A".
            ProductDetails gDetails = billingHelper.getProductDetails(product.productId);

            View row = getLayoutInflater().inflate(Res.layout(this, "row_paywall_package"), packagesContainer, false);

            LinearLayout container = row.findViewById(Res.id(this, "package_container"));
            RadioButton radio = row.findViewById(Res.id(this, "package_radio"));
            TextView titleText = row.findViewById(Res.id(this, "package_title"));
            TextView priceText = row.findViewById(Res.id(this, "package_price"));
            TextView oldPriceText = row.findViewById(Res.id(this, "package_old_price"));
            TextView discountBadge = row.findViewById(Res.id(this, "discount_badge"));

            String planName = gDetails != null ? gDetails.getName() : product.productId;
            String priceString = gDetails != null ? getGooglePrice(gDetails) : "N/A";

            if (titleText != null) {
                titleText.setText(planName);
            }
            if (priceText != null) {
                priceText.setText(priceString);
            }

            // Example: a discountPercent of 30 gives the badge "-30%". The old price comes from
            // CurrencyConverter and is struck through; if the converter returns null, that view
            // keeps its inflated visibility.
            if (product.discountPercent > 0) {
                String originalPrice = CurrencyConverter.calculateOriginalPrice(product.discountPercent, gDetails);
                if (originalPrice != null && oldPriceText != null) {
                    oldPriceText.setText(originalPrice);
                    oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    oldPriceText.setVisibility(View.VISIBLE);
                }
                if (discountBadge != null) {
                    discountBadge.setText(String.format("-%d%%", product.discountPercent));
                    discountBadge.setVisibility(View.VISIBLE);
                }
            } else {
                if (oldPriceText != null) {
                    oldPriceText.setVisibility(View.GONE);
                }
                if (discountBadge != null) {
                    discountBadge.setVisibility(View.GONE);
                }
            }

            if (container != null && i == selectedIndex) {
                container.setBackgroundResource(R.drawable.package_item_selected_bg);
            } else if (container != null) {
                container.setBackgroundResource(R.drawable.package_item_bg);
            }

            if (radio != null) {
                radio.setChecked(i == selectedIndex);
                // Tapping either the radio button or the whole row selects that row.
                radio.setOnClickListener(v -> selectPackage(index));
            }

            row.setOnClickListener(v -> selectPackage(index));

            packagesContainer.addView(row);

            // This runs once per row inside the loop. It reads only selectedIndex, so each call
            // writes the same terms text.
            this.updateSubscriptionTerms();
        }
    }

    /**
     * The list re-renders only when the index changes, so tapping the row already selected does
     * nothing.
     */
    private void selectPackage(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            displayProducts();
        }
    }

    /**
     * Returns the formatted price of the first pricing phase of the first offer. A null or empty
     * offer list gives null, and any exception also gives null.
     */
    private String getGooglePrice(ProductDetails gDetails) {
        try {
            List<SubscriptionOfferDetails> offers = gDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                SubscriptionOfferDetails offer = offers.get(0);
                List<PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                return phases.get(0).getFormattedPrice();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Maps the ISO 8601 periods P1W, P1M, P1Y and P3M to localized strings. Any other period, no
     * offers, or an exception falls back to the monthly text, so P6M reads as monthly.
     */
    private String getBillingPeriodText(ProductDetails gDetails) {
        try {
            List<SubscriptionOfferDetails> offers = gDetails.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                SubscriptionOfferDetails offer = offers.get(0);
                List<PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                String billingPeriod = phases.get(0).getBillingPeriod();
                if (billingPeriod.equals("P1W")) {
                    return getString(Res.string(this, "billing_period_weekly"));
                }
                if (billingPeriod.equals("P1M")) {
                    return getString(Res.string(this, "billing_period_monthly"));
                }
                if (billingPeriod.equals("P1Y")) {
                    return getString(Res.string(this, "billing_period_yearly"));
                }
                if (billingPeriod.equals("P3M")) {
                    return getString(Res.string(this, "billing_period_quarterly"));
                }
            }
        } catch (Exception e) {
        }
        return getString(Res.string(this, "billing_period_monthly"));
    }

    private void updateSubscriptionTerms() {
        if (selectedIndex < 0 || selectedIndex >= currentProducts.size()) {
            return;
        }

        // The terms view is looked up on every call instead of being kept in a field.
        TextView termsText = findViewById(Res.id(this, "subscription_terms_text"));
        if (termsText != null) {
            String productSku = currentProducts.get(selectedIndex).productId;
            ProductDetails gDetails = billingHelper.getProductDetails(productSku);

            // Without store details the terms text keeps whatever it showed before.
            if (gDetails != null) {
                String billingPeriod = getBillingPeriodText(gDetails);
                // The period text is the only format argument passed to the template.
                String termsTemplate = getString(Res.string(this, "subscription_terms_template"));
                termsText.setText(String.format(termsTemplate, billingPeriod));
            }
        }
    }

    private void onSubscribeClick() {
        // Taps are ignored while a purchase is running or when no valid row is selected.
        if (isPurchasing || selectedIndex < 0 || selectedIndex >= currentProducts.size()) {
            return;
        }

        // The flag and the disabled button stay until resetPurchaseState runs or the activity
        // finishes.
        isPurchasing = true;
        if (subscribeButton != null) {
            subscribeButton.setEnabled(false);
        }

        String productSku = currentProducts.get(selectedIndex).productId;
        billingHelper.launchPurchaseFlow(productSku);
    }

    private void verifyPurchase(Purchase purchase) {
        // The first attempt uses count 0, which allows two retries before giving up.
        verifyPurchaseWithRetry(purchase, 0);
    }

    private void verifyPurchaseWithRetry(Purchase purchase, int retryCount) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

        String deviceId = DeviceId.get(this);
        // Only the first product id of the purchase is sent for verification.
        String productId = purchase.getProducts().get(0);
        String token = purchase.getPurchaseToken();

        PurchaseVerifyRequest request = new PurchaseVerifyRequest();
        request.deviceId = deviceId;
        request.productId = productId;
        request.token = token;

        // Price and currency come from the details stored in billingHelper for that product.
        if (billingHelper != null) {
            request.price = billingHelper.getPrice(productId);
            request.currency = billingHelper.getCurrency(productId);
        }

        ApiService apiService = ApiClient.get().create(ApiService.class);
        apiService.verifyPurchase(request).enqueue(new Callback<PurchaseVerifyResponse>() {
            @Override
            public void onResponse(Call<PurchaseVerifyResponse> call, Response<PurchaseVerifyResponse> response) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // Only a successful body with ok set counts as verified. A rejected purchase is
                // retried the same way as a network error.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    PaywallActivity.this.acknowledgePurchase(purchase, response.body().subscriptionExpiry);
                } else {
                    // Retry up to two more times, waiting longer before each attempt
                    if (retryCount < 2) {
                        (new Handler(Looper.getMainLooper())).postDelayed(() -> verifyPurchaseWithRetry(purchase, retryCount + 1), (retryCount + 1) * 2000);
                    } else {
                        // Reached after the third rejected attempt. The subscribe button is
                        // enabled again before the toast.
                        PaywallActivity.this.resetPurchaseState();
                        Toast.makeText(PaywallActivity.this, R.string.premium_verification_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<PurchaseVerifyResponse> call, Throwable t) {
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                // Example: count 0 fails and waits 2000 ms before count 1; that fails and waits
                // 4000 ms before count 2; a third failure resets the state and shows the network
                // error. This makes at most three requests.
                if (retryCount < 2) {
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> verifyPurchaseWithRetry(purchase, retryCount + 1), (retryCount + 1) * 2000);
                } else {
                    PaywallActivity.this.resetPurchaseState();
                    Toast.makeText(PaywallActivity.this, R.string.premium_network_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void acknowledgePurchase(Purchase purchase, long subscriptionExpiry) {
        // Premium and expiry are stored only after the acknowledgement succeeds.
        billingHelper.acknowledgePurchase(purchase, new BillingHelper.AcknowledgeListener() {
            @Override
            public void onAcknowledgeSuccess() {
                prefs.setPremium(true);
                prefs.setExpiry(subscriptionExpiry);

                Intent intent = new Intent(PaywallActivity.this, MainActivity.class);
                // CLEAR_TOP with NEW_TASK removes any activities above an existing MainActivity in
                // the task before showing it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onAcknowledgeFailed(String error) {
                // On failure the state is reset and the paywall closes without marking premium.
                resetPurchaseState();
                finish();
            }
        });
    }

    /**
     * The flag is cleared at once, while the button change is posted to the UI thread because
     * billing listeners may call this from another thread.
     */
    private void resetPurchaseState() {
        isPurchasing = false;
        runOnUiThread(() -> {
            if (subscribeButton != null) {
                subscribeButton.setEnabled(true);
            }
        });
    }

    private void setupBackPressHandler() {
        // This enabled callback replaces the default back behavior for the whole life of the
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (PaywallActivity.this.fromSplash) {
                    PaywallActivity.this.showExitOffer();
                    PaywallActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    PaywallActivity.this.finish();
                    PaywallActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });
    }

    private void showExitOffer() {
        // The exit offer needs a loaded config with exitOfferEnabled. If settings failed, config
        // is null and this branch is skipped.
        if (config != null && config.exitOfferEnabled) {
            Intent intent = new Intent(this, ExitOfferActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (fromSplash) {
            // With no exit offer, a paywall opened from splash goes to a fresh MainActivity
            // instead of leaving the user with no screen.
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            // Any other caller just closes the paywall.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing connection opened in initBilling when the activity is destroyed.
        if (billingHelper != null) {
            billingHelper.disconnect();
        }
    }
}

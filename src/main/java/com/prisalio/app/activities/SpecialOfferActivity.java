/*
 * Shows a time-limited subscription offer and runs its purchase. initBilling connects to Play
 * Billing, then loadOffer fetches the server settings for the offer product and timer length.
 * loadProductDetails gets the Play price for displayOffer while the two-digit countdown and the
 * segmented ring count down together. When the countdown ends, the page closes. A subscribe tap
 * pauses both timers and launches the purchase; a successful purchase is checked by the backend
 * with retries, acknowledged with Play, stored as premium, and followed by MainActivity.
 * millisRemaining, isPaused and isPurchasing are shared between the timer, lifecycle and purchase
 * code.
 */
package com.prisalio.app.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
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

/**
 * Activity whose lifetime is bound to the countdown: a finished timer, missing settings or a
 * failed acknowledgement all call finish.
 */
public class SpecialOfferActivity extends AppCompatActivity {

    private static final String TAG = "SpecialOfferActivity";

    /**
     * Receives the premium flag and expiry once a purchase is acknowledged.
     */
    private Prefs prefs;
    private ProgressBar progress;

    private TextView timerTens, timerOnes;
    private TextView priceText, oldPriceText, discountPercentText;
    private View discountBadge;
    private Button subscribeButton;
    private View closeButton, timerProgressCircle;

    /**
     * Stays null until a settings response with a special offer product arrives.
     */
    private PaywallConfig config;
    /**
     * Null until loadOffer succeeds; onSubscribeClick checks it, while displayOffer and
     * loadProductDetails assume it is set.
     */
    private PaywallConfig.PaywallProduct product;

    /**
     * Replaced on every startCountdown call, and cancelled on pause, acknowledgement and destroy.
     */
    private CountDownTimer countDownTimer;
    private ValueAnimator progressAnimator;

    /**
     * Full timer length from the config; it is the denominator of the ring's progress fraction.
     */
    private int totalSeconds;
    /**
     * Starts at -1, which no digit 0 to 9 can equal, so the first tick always draws both digits.
     */
    private int lastTens = -1;
    private int lastOnes = -1;

    // Remaining countdown time, kept across pause/resume
    private long millisRemaining = 0;
    /**
     * Set by pauseTimer and cleared by resumeTimer. The start methods build their timers but leave
     * them stopped while this is true, and the ring's update listener skips drawing.
     */
    private boolean isPaused = false;

    private BillingHelper billingHelper;
    /**
     * True from a subscribe tap until resetPurchaseState. It blocks a second purchase launch and
     * decides whether onPause and onResume touch the timers.
     */
    private boolean isPurchasing = false;

    // Entry points used by the shared callback classes
    public static void runSubscribeClick(SpecialOfferActivity activity, View view) {
        // Same path as a tap on the subscribe button, including its isPurchasing guard.
        activity.onSubscribeClick();
    }

    public static void runCloseClick(SpecialOfferActivity activity, View view) {
        activity.finish();
    }

    /**
     * Repeats the UI part of resetPurchaseState; isPurchasing is left unchanged here.
     */
    public static void runResetPurchaseStateTask(SpecialOfferActivity activity) {
        if (activity.subscribeButton != null) activity.subscribeButton.setEnabled(true);
        activity.resumeTimer();
    }

    public static void invokeConnectedCallback(SpecialOfferActivity activity) {
        // Both billing connection outcomes lead to loadOffer, as in initBilling.
        activity.loadOffer();
    }

    public static void invokeDisconnectedCallback(SpecialOfferActivity activity) {
        activity.loadOffer();
    }

    public static void invokeProductsLoadedCallback(SpecialOfferActivity activity, Map<String, ProductDetails> productDetailsMap) {
        // Looks up the offer product by id, so product must already be set; a missing entry makes
        // displayOffer show "N/A".
        activity.displayOffer(productDetailsMap.get(activity.product.productId));
    }

    public static void invokeProductsFailedCallback(SpecialOfferActivity activity) {
        activity.displayOffer(null);
    }

    public static void invokeRetryAfterFailure(SpecialOfferActivity activity, Purchase purchase, int index) {
        // Passing index + 1 starts the next attempt at once, with no delay. The retry limit is
        // checked only when that attempt fails.
        activity.verifyPurchaseWithRetry(purchase, index + 1);
    }

    public static void invokeRetryAfterResponse(SpecialOfferActivity activity, Purchase purchase, int index) {
        activity.verifyPurchaseWithRetry(purchase, index + 1);
    }

    /**
     * Sets up views and handlers. initBilling runs last, so the offer is only requested once the
     * click handlers are in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and each id are looked up by name through Res. Any view may be null, so the
        // code below checks before using one.
        setContentView(Res.layout(this, "activity_special_offer"));

        prefs = new Prefs(this);

        // Init views
        progress = findViewById(Res.id(this, "progress"));
        timerTens = findViewById(Res.id(this, "timer_tens"));
        timerOnes = findViewById(Res.id(this, "timer_ones"));
        priceText = findViewById(Res.id(this, "special_price"));
        oldPriceText = findViewById(Res.id(this, "special_old_price"));
        discountBadge = findViewById(Res.id(this, "special_discount"));
        discountPercentText = findViewById(Res.id(this, "discount_percent_text"));
        subscribeButton = findViewById(Res.id(this, "special_subscribe_button"));
        closeButton = findViewById(Res.id(this, "special_close_button"));
        timerProgressCircle = findViewById(Res.id(this, "timer_progress_circle"));

        // Close button
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                finish();
                // Called after finish so the closing activity fades out instead of using the
                // default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });
        }

        // Handle back button press - close with a fade animation
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Subscribe button
        if (subscribeButton != null) {
            // Taps do nothing until loadOffer has set product, because onSubscribeClick checks for
            // it.
            subscribeButton.setOnClickListener(v -> onSubscribeClick());
        }

        // Initialize billing, then load offer
        initBilling();
    }

    /**
     * Cancels the countdown so that onFinish cannot fire after destruction, stops ring updates,
     * and releases the billing connection.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) countDownTimer.cancel();
        if (progressAnimator != null) progressAnimator.cancel();
        if (billingHelper != null) billingHelper.disconnect();
    }
    
    /**
     * Outside a purchase the countdown keeps running while the activity is in the background, and
     * its onFinish can close the page then.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only pause timer if purchasing is in progress
        if (isPurchasing) {
            pauseTimer();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only resume timer if it was paused (i.e., purchasing was in progress)
        // This ensures the timer continues normally when just viewing the page
        if (isPurchasing && isPaused) {
            resumeTimer();
        }
    }
    
    /**
     * cancel discards the CountDownTimer, but millisRemaining keeps the last tick's value, so
     * resumeTimer can restart from there. The animator is paused rather than cancelled, so it
     * keeps its position on the ring.
     */
    private void pauseTimer() {
        isPaused = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.pause();
        }
    }
    
    /**
     * A millisRemaining of 0 (settings not yet loaded, or the time already used up) leaves both
     * timers stopped.
     */
    private void resumeTimer() {
        isPaused = false;
        if (millisRemaining > 0) {
            // Restart countdown with remaining time
            startCountdown(0); // the countdown always runs from the saved millisRemaining
            if (progressAnimator != null && progressAnimator.isPaused()) {
                progressAnimator.resume();
            }
        }
    }
    
    /**
     * Load the special offer. Called after billing is connected.
     */
    private void loadOffer() {
        // Runs on both connect and disconnect, so it can run more than once. Each success resets
        // the time to the full length and restarts both timers; the start methods cancel any
        // previous ones. A failed request, or a response without a special offer product, closes
        // the activity.
        if (progress != null) progress.setVisibility(View.VISIBLE);

        ApiClient.get().create(ApiService.class).getSettings().enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                if (progress != null) progress.setVisibility(View.GONE);

                if (!response.isSuccessful() || response.body() == null || response.body().paywallConfig == null
                        || response.body().paywallConfig.specialOfferProduct == null) {
                    finish();
                    return;
                }

                config = response.body().paywallConfig;
                product = config.specialOfferProduct;
                totalSeconds = config.specialOfferTimerSeconds;
                // For example, 60 seconds gives 60000 ms. It must be set before startCountdown,
                // because the countdown length is read from this field.
                millisRemaining = totalSeconds * 1000L;

                // Start timers
                startCountdown(totalSeconds);
                startCircularProgress(totalSeconds);

                // Load real prices from Google Play
                loadProductDetails();
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
                if (progress != null) progress.setVisibility(View.GONE);
                finish();
            }
        });
    }

    /**
     * Query Google Play for real prices, then display them.
     * Price comes ONLY from Google — no config fallback.
     */
    private void loadProductDetails() {
        // Queries Play for the one offer product only.
        List<String> productIds = Collections.singletonList(product.productId);
        billingHelper.loadProductDetails(productIds, new BillingHelper.ProductDetailsListener() {
            @Override
            public void onProductDetailsLoaded(Map<String, ProductDetails> productDetailsMap) {
                // Views are changed only through runOnUiThread, whatever thread the listener is
                // called on.
                runOnUiThread(() -> {
                    ProductDetails pd = productDetailsMap.get(product.productId);
                    displayOffer(pd);
                });
            }

            @Override
            public void onProductDetailsFailed(String error) {
                runOnUiThread(() -> {
                    // No fallback — show N/A, don't crash, don't show config price
                    displayOffer(null);
                });
            }
        });
    }

    /**
     * Expects product to be set. With null details, the price shows "N/A" and the title and terms
     * keep their layout text.
     */
    private void displayOffer(ProductDetails productDetails) {
        // Display price from Google, or N/A if unavailable
        String price = productDetails != null ? getGooglePrice(productDetails) : "N/A";

        if (priceText != null) {
            priceText.setText(price);
        }

        if (product.discountPercent > 0) {
            // Calculate REAL original price from Google's price and discount percent
            String originalPrice = CurrencyConverter.calculateOriginalPrice(product.discountPercent, productDetails);
            if (originalPrice != null && oldPriceText != null) {
                // We have Google Play price - show calculated original price
                oldPriceText.setText(originalPrice);
                // OR adds strikethrough and keeps the view's other paint flags.
                oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                oldPriceText.setVisibility(View.VISIBLE);
            }
            
            // Discount badge
            if (discountPercentText != null && discountBadge != null) {
                // For example, 40 gives "40%"; %% writes a literal percent sign.
                discountPercentText.setText(String.format("%d%%", product.discountPercent));
                discountBadge.setVisibility(View.VISIBLE);
            }
        } else {
            if (oldPriceText != null) oldPriceText.setVisibility(View.GONE);
            if (discountBadge != null) discountBadge.setVisibility(View.GONE);
        }

        // Update package title and terms text based on detected subscription period
        if (productDetails != null) {
            // Package title
            TextView packageTitle = findViewById(Res.id(this, "special_package_title"));
            if (packageTitle != null) {
                String title = getPackageTitle(productDetails);
                packageTitle.setText(title);
            }
            
            // Terms description with period substitution
            TextView termsText = findViewById(Res.id(this, "subscription_terms_text"));
            if (termsText != null) {
                String periodText = getBillingPeriodText(productDetails);
                String template = getString(Res.string(this, "subscription_terms_template"));
                // The template must contain one format placeholder, which takes the period text.
                String description = String.format(template, periodText);
                termsText.setText(description);
            }
        }
    }

    /**
     * Get the billing period text based on subscription period
     */
    private String getBillingPeriodText(ProductDetails productDetails) {
        // Reads the billing period of the first pricing phase of the first offer, an ISO 8601
        // duration such as "P1W". Only P1W, P1M, P1Y and P3M are mapped. Any other period, missing
        // offers or phases, or an exception falls through to the monthly text.
        try {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails firstOffer = offerDetails.get(0);
                ProductDetails.PricingPhases phases = firstOffer.getPricingPhases();
                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                
                if (!phaseList.isEmpty()) {
                    ProductDetails.PricingPhase firstPhase = phaseList.get(0);
                    String billingPeriod = firstPhase.getBillingPeriod();
                    
                    if (billingPeriod.equals("P1W")) {
                        return getString(Res.string(this, "billing_period_weekly"));
                    } else if (billingPeriod.equals("P1M")) {
                        return getString(Res.string(this, "billing_period_monthly"));
                    } else if (billingPeriod.equals("P1Y")) {
                        return getString(Res.string(this, "billing_period_yearly"));
                    } else if (billingPeriod.equals("P3M")) {
                        return getString(Res.string(this, "billing_period_quarterly"));
                    }
                }
            }
        } catch (Exception e) {
            // Error getting billing period
        }
        return getString(Res.string(this, "billing_period_monthly"));
    }

    /**
     * Get the package title based on subscription period
     */
    private String getPackageTitle(ProductDetails productDetails) {
        // Uses the same first-offer, first-phase lookup and the same four periods as
        // getBillingPeriodText. Anything else gives the literal "Premium".
        try {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails firstOffer = offerDetails.get(0);
                ProductDetails.PricingPhases phases = firstOffer.getPricingPhases();
                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                
                if (!phaseList.isEmpty()) {
                    ProductDetails.PricingPhase firstPhase = phaseList.get(0);
                    String billingPeriod = firstPhase.getBillingPeriod();
                    
                    if (billingPeriod.equals("P1W")) {
                        return getString(Res.string(this, "package_title_weekly"));
                    } else if (billingPeriod.equals("P1M")) {
                        return getString(Res.string(this, "package_title_monthly"));
                    } else if (billingPeriod.equals("P1Y")) {
                        return getString(Res.string(this, "package_title_yearly"));
                    } else if (billingPeriod.equals("P3M")) {
                        return getString(Res.string(this, "package_title_quarterly"));
                    }
                }
            }
        } catch (Exception e) {
            // Error getting package title
        }
        return "Premium";
    }

    /** Get price from Google Play. Returns null if unavailable. */
    private String getGooglePrice(ProductDetails productDetails) {
        // Returns the formatted price of the first phase of the first offer, or null when there is
        // no offer or phase or the lookup throws.
        try {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails != null && !offerDetails.isEmpty()) {
                ProductDetails.SubscriptionOfferDetails firstOffer = offerDetails.get(0);
                ProductDetails.PricingPhases phases = firstOffer.getPricingPhases();
                List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                
                if (!phaseList.isEmpty()) {
                    return phaseList.get(0).getFormattedPrice();
                }
            }
        } catch (Exception e) {
            // Error getting price
        }
        return null;  // Unavailable in Google Play
    }

    /**
     * Init billing. On success, load offer.
     */
    private void initBilling() {
        // The purchase listener is attached before connect, so results of the later
        // launchPurchaseFlow reach verifyPurchase or resetPurchaseState.
        billingHelper = new BillingHelper(this);

        billingHelper.setPurchaseListener(new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                verifyPurchase(purchase);
            }

            @Override
            public void onPurchaseFailed(String error) {
                resetPurchaseState();
                // The comparison is written to be null-safe. An error string of exactly "Canceled"
                // skips the toast, and every other error is shown.
                if (!"Canceled".equals(error)) {
                    Toast.makeText(SpecialOfferActivity.this, getString(R.string.premium_purchase_failed, error), Toast.LENGTH_SHORT).show();
                }
                // Don't close on failure - let user retry
            }
        });

        billingHelper.connect(new BillingHelper.ConnectionListener() {
            @Override
            public void onConnected() {
                // The offer is loaded only after the connection outcome is known, so billingHelper
                // is ready for the product query.
                runOnUiThread(() -> loadOffer());
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(() -> {
                    // Billing service disconnected - reload offer anyway
                    loadOffer();
                });
            }
        });
    }

    private void onSubscribeClick() {
        // Ignores repeat taps during a purchase, and taps before the offer is loaded.
        if (isPurchasing || product == null) return;
        isPurchasing = true;

        if (subscribeButton != null) subscribeButton.setEnabled(false);

        // Pause timer while purchase is in progress
        pauseTimer();

        // Launch Google Play purchase
        billingHelper.launchPurchaseFlow(product.productId);
    }

    /**
     * isPurchasing is cleared at once on the calling thread, while the button and timer changes
     * run on the UI thread.
     */
    private void resetPurchaseState() {
        isPurchasing = false;
        runOnUiThread(() -> {
            if (subscribeButton != null) subscribeButton.setEnabled(true);
            // Resume timer if purchase failed/canceled
            resumeTimer();
        });
    }

    private void verifyPurchase(Purchase purchase) {
        verifyPurchaseWithRetry(purchase, 0);
    }

    /**
     * Each attempt sends the device id, the purchase's first product id and its token, plus Play
     * price and currency when billingHelper exists. The spinner is shown per attempt and hidden in
     * both callbacks.
     */
    private void verifyPurchaseWithRetry(Purchase purchase, int retryCount) {
        if (progress != null) progress.setVisibility(View.VISIBLE);

        String deviceId = DeviceId.get(this);
        String productId = purchase.getProducts().get(0);
        String purchaseToken = purchase.getPurchaseToken();

        PurchaseVerifyRequest request = new PurchaseVerifyRequest();
        request.deviceId = deviceId;
        request.productId = productId;
        request.token = purchaseToken;
        
        // Add price and currency when billing is available
        if (billingHelper != null) {
            request.price = billingHelper.getPrice(productId);
            request.currency = billingHelper.getCurrency(productId);
        }

        ApiClient.get().create(ApiService.class).verifyPurchase(request).enqueue(new Callback<PurchaseVerifyResponse>() {
            @Override
            public void onResponse(Call<PurchaseVerifyResponse> call, Response<PurchaseVerifyResponse> response) {
                if (progress != null) progress.setVisibility(View.GONE);

                // Success needs an HTTP success, a body, and ok set in it; anything else counts as
                // a failed attempt.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    // Success — acknowledge purchase with Google and update premium status
                    acknowledgePurchase(purchase, response.body().subscriptionExpiry);
                } else {
                    // Verification failed — retry
                    if (retryCount < 2) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The delay grows with the attempt number: attempt 0 fails, then 2000 ms
                        // wait; attempt 1 fails, then 4000 ms; attempt 2 is final. That makes
                        // three requests at most.
                        handler.postDelayed(() -> verifyPurchaseWithRetry(purchase, retryCount + 1), (retryCount + 1) * 2000);
                        return;
                    }

                    // After the last attempt, the purchase state is cleared so the user can tap
                    // subscribe again.
                    resetPurchaseState();
                    Toast.makeText(SpecialOfferActivity.this, R.string.premium_verification_failed, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<PurchaseVerifyResponse> call, Throwable t) {
                if (progress != null) progress.setVisibility(View.GONE);

                // Retry on network error
                if (retryCount < 2) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Network failures use the same schedule as rejected responses: 2000 ms, then
                    // 4000 ms, then give up.
                    handler.postDelayed(() -> verifyPurchaseWithRetry(purchase, retryCount + 1), (retryCount + 1) * 2000);
                    return;
                }

                resetPurchaseState();
                Toast.makeText(SpecialOfferActivity.this, R.string.premium_network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs only after the backend accepted the purchase; expiryTimestamp is the value from that
     * response.
     */
    private void acknowledgePurchase(Purchase purchase, long expiryTimestamp) {
        billingHelper.acknowledgePurchase(purchase, new BillingHelper.AcknowledgeListener() {
            @Override
            public void onAcknowledgeSuccess() {
                // Set premium status
                prefs.setPremium(true);
                // Premium flag and expiry are stored before navigating, so MainActivity can read
                // them on start.
                prefs.setExpiry(expiryTimestamp);
                
                // Stop the countdown timer safely
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                
                // Go to MainActivity with smooth fade transition
                Intent intent = new Intent(SpecialOfferActivity.this, MainActivity.class);
                // CLEAR_TOP with NEW_TASK brings up MainActivity from this activity's context, and
                // this page then finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            @Override
            public void onAcknowledgeFailed(String error) {
                // Unlike onPurchaseFailed, which keeps the page open for a retry, this path closes
                // the activity.
                resetPurchaseState();
                
                // Cancel timer on acknowledge failure
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                
                finish();
            }
        });
    }

    /**
     * Countdown timer which shows 2 digits.
     */
    private void startCountdown(int seconds) {
        // Cancelling the previous timer keeps two countdowns from ticking into the same digit
        // views.
        if (countDownTimer != null) countDownTimer.cancel();
        
        // Create new timer - countdown completion closes page silently (no toast)
        countDownTimer = new CountDownTimer(millisRemaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                millisRemaining = millisUntilFinished; // Save remaining time
                // Integer division rounds down, for example 46999 ms gives 46 seconds, shown as
                // tens 4 and ones 6.
                int totalSecondsLeft = (int) (millisUntilFinished / 1000);
                int tens = totalSecondsLeft / 10;
                int ones = totalSecondsLeft % 10;

                // Animate tens digit
                if (tens != lastTens) {
                    animateDigitChange(timerTens, tens);
                    lastTens = tens;
                }

                // Animate ones digit
                if (ones != lastOnes) {
                    animateDigitChange(timerOnes, ones);
                    lastOnes = ones;
                }
            }

            @Override
            public void onFinish() {
                // No toast - just close silently when timer reaches 0
                finish();
            }
        };
        
        // Only start if not paused
        if (!isPaused) {
            // A timer built while paused is left for resumeTimer, which calls this method again to
            // start it.
            countDownTimer.start();
        }
    }

    /**
     * Circular progress bar — 60 segments in a ring, animated through
     * a custom drawable.
     */
    private void startCircularProgress(int seconds) {
        // Each call puts a fresh drawable on the view, so the ring always starts from the fraction
        // computed below.
        if (timerProgressCircle == null) return;
        
        // Create custom segmented drawable
        SegmentedProgressDrawable drawable = new SegmentedProgressDrawable();
        timerProgressCircle.setBackground(drawable);
        
        // Animate with smooth progress sync
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        
        // Calculate progress based on remaining time
        float currentProgress = (float) millisRemaining / (totalSeconds * 1000L);
        drawable.setProgress(currentProgress);
        
        progressAnimator = ValueAnimator.ofFloat(currentProgress, 0f);
        // The duration equals the remaining milliseconds, so the ring reaches 0 as the countdown
        // ends.
        progressAnimator.setDuration(millisRemaining); // Use remaining time
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            // While paused, animator updates are not drawn, so the ring stays where it was.
            if (!isPaused) {
                float value = (float) animation.getAnimatedValue();
                drawable.setProgress(value);
                timerProgressCircle.invalidate();
            }
        });
        
        // Only start if not paused
        if (!isPaused) {
            progressAnimator.start();
        }
    }

    /**
     * Custom Drawable for segmented progress ring. Segments up to the current
     * progress use the progress paint, the rest the background paint.
     */
    public static class SegmentedProgressDrawable extends Drawable {
        /**
         * Fraction in 0 to 1 of segments drawn with the progress paint; it starts full.
         */
        private float progress = 1.0f;
        private int segmentCount = 60;
        /**
         * 60 segments at 5 degrees plus a 1 degree gap each cover exactly 360 degrees.
         */
        private float segmentAngle = 5.0f;
        private float gapAngle = 1.0f;
        private final Paint backgroundPaint;
        private final Paint progressPaint;
        private final RectF bounds;

        public SegmentedProgressDrawable() {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(Color.parseColor("#E2E8F0"));
            backgroundPaint.setStyle(Paint.Style.STROKE);
            backgroundPaint.setStrokeWidth(8f);
            backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setColor(Color.parseColor("#3B82F6"));
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setStrokeWidth(8f);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);

            bounds = new RectF();
        }

        @Override
        public void draw(Canvas canvas) {
            // A 20 px inset on every side keeps the 8 px round-capped strokes inside the drawable
            // bounds.
            bounds.set(getBounds().left + 20, getBounds().top + 20,
                    getBounds().right - 20, getBounds().bottom - 20);

            for (int i = 0; i < segmentCount; i++) {
                // -90 degrees is the top of the circle, so segment i starts at -90 + 6i and the
                // ring runs clockwise from 12 o'clock.
                float startAngle = -90f + i * (segmentAngle + gapAngle);
                // A segment is active when its end fraction fits within the progress. For example,
                // 0.5 lights segments 0 to 29, so as time runs out the ring empties from its end
                // back toward the top.
                boolean isActive = ((float) (i + 1) / segmentCount) <= progress;
                Paint seg = isActive ? progressPaint : backgroundPaint;
                canvas.drawArc(bounds, startAngle, segmentAngle, false, seg);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            backgroundPaint.setAlpha(alpha);
            progressPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            backgroundPaint.setColorFilter(colorFilter);
            progressPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because everything outside the arcs stays transparent.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }

        public void setProgress(float p) {
            // Clamps the value, for example 1.2 becomes 1 and -0.1 becomes 0; it does not redraw,
            // so callers invalidate the view themselves.
            this.progress = Math.max(0f, Math.min(1f, p));
        }
    }

    /**
     * Animate a single digit change with a fade + slide in
     */
    private void animateDigitChange(TextView digitView, int newValue) {
        // Each call resets alpha and offset before animating, so every change plays the full 400
        // ms entrance. That ends well within the 1000 ms between ticks.
        if (digitView == null) return;
        
        // Hide the digit and move it up
        digitView.setAlpha(0f);
        digitView.setTranslationY(-50f);
        
        // Update the digit value
        digitView.setText(String.valueOf(newValue));
        
        // Animate in the new digit, fading in and sliding down into place
        digitView.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
}

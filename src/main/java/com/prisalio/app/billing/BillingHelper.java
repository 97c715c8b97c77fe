/*
 * Wraps a Play Billing client for subscription products, handling connection, product lookup,
 * purchase launch and acknowledgement. connect creates a client that reports purchase updates back
 * to this object, and after a successful setup it checks for existing purchases. That check runs
 * at most once per interval, using a timestamp stored in SharedPreferences; a successful check or
 * acknowledgement refreshes the timestamp, and forceCheckExistingPurchases clears it. Product
 * details are cached by loadProductDetails and then read by getPrice, getCurrency and
 * launchPurchaseFlow, so those return nothing or fail until a load has succeeded. Asynchronous
 * results come back through BillingCallbackAdapter and PurchasesQueryCallback, which call the
 * static dispatch methods into the private handlers, and every listener call is skipped when the
 * listener is null.
 */
package com.prisalio.app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for Google Play Billing operations
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingHelper";
    private static final String PREFS_NAME = "billing_prefs";
    private static final String KEY_LAST_PURCHASE_CHECK = "last_purchase_check";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms; it is computed in int arithmetic, which fits well below
     * the int limit, and is then widened to long.
     */
    private static final long PURCHASE_CHECK_INTERVAL = 6 * 60 * 60 * 1000; // 6 hours

    /**
     * onDisconnected fires both when setup returns a non-OK code and when the service later
     * disconnects.
     */
    public interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * onPurchaseSuccess is used for purchases completed in the flow and also for purchased but
     * unacknowledged purchases found by the periodic check.
     */
    public interface PurchaseListener {
        void onPurchaseSuccess(Purchase purchase);
        void onPurchaseFailed(String message);
    }

    public interface ProductDetailsListener {
        void onProductDetailsLoaded(Map<String, ProductDetails> productDetailsMap);
        void onProductDetailsFailed(String message);
    }

    public interface AcknowledgeListener {
        void onAcknowledgeSuccess();
        void onAcknowledgeFailed(String message);
    }

    /**
     * The activity is the client's context, the source of the preferences and the host for the
     * purchase flow.
     */
    private final Activity activity;
    /**
     * Null until connect is first called; a later connect replaces it whenever the current client
     * is not ready.
     */
    private BillingClient billingClient;
    private ConnectionListener connectionListener;
    private PurchaseListener purchaseListener;
    /**
     * Replaced as a whole on each successful details load, and the same map instance is handed to
     * the listener, so the listener sees later reloads too.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    // Entry points used by the billing callback classes
    public static void dispatchAcknowledgeResult(BillingHelper helper, AcknowledgeListener listener, BillingResult result) {
        helper.handleAcknowledgeResult(listener, result);
    }

    public static void dispatchProductDetailsResult(BillingHelper helper, ProductDetailsListener listener,
                                                    BillingResult result, List list) {
        helper.handleProductDetailsResult(listener, result, list);
    }

    public static void dispatchPurchaseCheckResult(BillingHelper helper, SharedPreferences prefs, long checkTime,
                                                   BillingResult result, List list) {
        helper.handlePurchaseCheckResult(prefs, checkTime, result, list);
    }

    /**
     * If the current client is ready, the listener is swapped and onConnected is called
     * synchronously, with no new purchase check; otherwise a new client is built and connected.
     */
    public void connect(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
        if (billingClient != null && billingClient.isReady()) {
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
            return;
        }

        billingClient = BillingClient.newBuilder(activity)
                .setListener(this) // this class implements PurchasesUpdatedListener
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The callbacks read the connectionListener field at the time they fire, so a
                    // listener set by a later connect call also receives this connection's events.
                    if (BillingHelper.this.connectionListener != null) {
                        BillingHelper.this.connectionListener.onConnected();
                    }
                    
                    // Check for existing purchases
                    checkExistingPurchases();
                } else {
                    if (BillingHelper.this.connectionListener != null) {
                        BillingHelper.this.connectionListener.onDisconnected();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (BillingHelper.this.connectionListener != null) {
                    BillingHelper.this.connectionListener.onDisconnected();
                }
            }
        });
    }

    private void checkExistingPurchases() {
        // Returns silently when the client is not ready, without checking or updating the stored
        // timestamp.
        if (billingClient == null || !billingClient.isReady()) {
            return;
        }

        // Check if we've recently checked (within last 6 hours)
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastCheck = prefs.getLong(KEY_LAST_PURCHASE_CHECK, 0);
        long now = System.currentTimeMillis();
        
        // A stored value of 0 means no recent check. For example, a check 2 hours ago is skipped,
        // while one 7 hours ago (25,200,000 ms, not below 21,600,000) goes ahead.
        if (lastCheck > 0 && (now - lastCheck) < PURCHASE_CHECK_INTERVAL) {
            return; // Skip check, too soon
        }

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        // The callback carries the preferences and the query start time, and that time is stored
        // only if the response is OK.
        billingClient.queryPurchasesAsync(params, new PurchasesQueryCallback(this, prefs, now));
    }

    /**
     * Reports only purchases that are PURCHASED and not yet acknowledged, so pending purchases are
     * skipped. A non-OK response leaves the timestamp unchanged, so the next check is not
     * throttled.
     */
    private void handlePurchaseCheckResult(SharedPreferences prefs, long now, @NonNull BillingResult billingResult,
                                           @NonNull List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && 
                    !purchase.isAcknowledged()) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseSuccess(purchase);
                    }
                }
            }
            
            // Update the last check time
            prefs.edit().putLong(KEY_LAST_PURCHASE_CHECK, now).apply();
        }
    }


    public void disconnect() {
        // The client reference is kept after endConnection; the readiness checks in the other
        // methods stop further use, and connect builds a fresh client.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    public void setPurchaseListener(PurchaseListener listener) {
        this.purchaseListener = listener;
    }
    
    /**
     * Force a check for existing purchases regardless of time interval
     */
    public void forceCheckExistingPurchases() {
        // Reset the last check time
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writing 0 makes the lastCheck > 0 test fail, so the check is not throttled. If billing
        // is not ready, the reset still persists and the next successful connection performs the
        // check.
        prefs.edit().putLong(KEY_LAST_PURCHASE_CHECK, 0).apply();
        
        // Now check
        checkExistingPurchases();
    }

    /**
     * Every id is queried as a subscription, and the result arrives through BillingCallbackAdapter
     * kind 0, which calls handleProductDetailsResult.
     */
    public void loadProductDetails(List<String> productIds, ProductDetailsListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            if (listener != null) {
                listener.onProductDetailsFailed("Billing not ready");
            }
            return;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryParams, new BillingCallbackAdapter(this, listener, 0));
    }

    private void handleProductDetailsResult(ProductDetailsListener listener, @NonNull BillingResult billingResult,
                                            List<ProductDetails> productDetailsList) {
        // The cache is cleared only on a successful response with a list, so a failed load keeps
        // the earlier details. Products missing from a successful response drop out, and a
        // repeated product id keeps the last entry.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && 
                productDetailsList != null) {
            productDetailsMap.clear();
            for (ProductDetails productDetails : productDetailsList) {
                productDetailsMap.put(productDetails.getProductId(), productDetails);
            }
            
            if (listener != null) {
                listener.onProductDetailsLoaded(productDetailsMap);
            }
        } else {
            if (listener != null) {
                listener.onProductDetailsFailed(billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Null until a successful load has included this product id.
     */
    public @Nullable ProductDetails getProductDetails(String productId) {
        return productDetailsMap.get(productId);
    }


    /**
     * Reads the formatted price of the first pricing phase of the first offer; returns null when
     * the product is not cached or has no subscription offers.
     */
    public String getPrice(String productId) {
        ProductDetails details = getProductDetails(productId);
        if (details != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                return phases.get(0).getFormattedPrice();
            }
        }
        return null;
    }


    /**
     * Follows the same path as getPrice but returns the currency code of that first phase.
     */
    public String getCurrency(String productId) {
        ProductDetails details = getProductDetails(productId);
        if (details != null) {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
                return phases.get(0).getPriceCurrencyCode(); // e.g. "USD", "EUR"
            }
        }
        return null;
    }

    /**
     * Each precondition failure is reported through onPurchaseFailed and stops the flow; the
     * result of a launched flow arrives later in onPurchasesUpdated.
     */
    public void launchPurchaseFlow(String productId) {
        if (billingClient == null || !billingClient.isReady()) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed("Billing not ready");
            }
            return;
        }

        ProductDetails productDetails = productDetailsMap.get(productId);
        if (productDetails == null) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed("Product not found");
            }
            return;
        }

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = 
                productDetails.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty()) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed("No offers available");
            }
            return;
        }

        // Use the first available offer
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(subscriptionOfferDetails.get(0).getOfferToken())
                        .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Arrays.asList(productDetailsParams))
                .build();

        // A non-OK result here means the flow did not start; an OK result means it started, and
        // its outcome is delivered to onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed(result.getDebugMessage());
            }
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // An OK response with a null list falls through to the final else and is reported as a
        // failure with the debug message. Purchases that are not PURCHASED, such as pending ones,
        // produce no callback.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseSuccess(purchase);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed("Canceled");
            }
        } else {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFailed(billingResult.getDebugMessage());
            }
        }
    }

    public void acknowledgePurchase(Purchase purchase, AcknowledgeListener listener) {
        if (billingClient == null || !billingClient.isReady()) {
            if (listener != null) {
                listener.onAcknowledgeFailed("Billing not ready");
            }
            return;
        }
        
        AcknowledgePurchaseParams acknowledgePurchaseParams = 
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                        
        // The result arrives through BillingCallbackAdapter kind 1, which calls
        // handleAcknowledgeResult with this listener.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new BillingCallbackAdapter(this, listener, 1));
    }

    private void handleAcknowledgeResult(AcknowledgeListener listener, @NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            
            // Update the last purchase check time
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putLong(KEY_LAST_PURCHASE_CHECK, System.currentTimeMillis()).apply();
                    
            if (listener != null) {
                listener.onAcknowledgeSuccess();
            }
        } else {
            if (listener != null) {
                listener.onAcknowledgeFailed(billingResult.getDebugMessage());
            }
        }
    }
}

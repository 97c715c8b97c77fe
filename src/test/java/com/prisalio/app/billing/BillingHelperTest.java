/*
 * Checks BillingHelper against Play Billing results that are fed in directly, through
 * BillingCallbackAdapter, or from a mocked BillingClient. Each listener appends a short phrase to
 * heard, so tests assert on what was reported and in which order. Failure messages are either
 * fixed text or "Play says" followed by the numeric response code. The last_purchase_check time in
 * billing_prefs is tested on acknowledgement, at setup and on a forced check.
 */
package com.prisalio.app.billing;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static com.prisalio.app.TestBackend.waitFor;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity, helper
     * and heard list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BillingHelper helper = new BillingHelper(activity);
    private final SharedPreferences billingPrefs = activity.getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
    /** What the helper reported to its listeners, in order. */
    private final List<String> heard = new ArrayList<>();

    private final BillingHelper.PurchaseListener purchases = new BillingHelper.PurchaseListener() {
        @Override public void onPurchaseSuccess(Purchase p) { heard.add("bought " + p.getPurchaseToken()); }
        @Override public void onPurchaseFailed(String message) { heard.add("failed " + message); }
    };
    private final BillingHelper.ProductDetailsListener details = new BillingHelper.ProductDetailsListener() {
        @Override public void onProductDetailsLoaded(Map<String, ProductDetails> map) { heard.add("details " + map.keySet()); }
        @Override public void onProductDetailsFailed(String message) { heard.add("details failed " + message); }
    };
    private final BillingHelper.AcknowledgeListener acks = new BillingHelper.AcknowledgeListener() {
        @Override public void onAcknowledgeSuccess() { heard.add("acknowledged"); }
        @Override public void onAcknowledgeFailed(String message) { heard.add("not acknowledged " + message); }
    };

    @Test
    public void withoutPlayTheConnectionDropsAndNothingIsReady() {
        helper.connect(new BillingHelper.ConnectionListener() {
            @Override public void onConnected() { heard.add("connected"); }
            @Override public void onDisconnected() { heard.add("disconnected"); }
        });
        // With no Play connection available here, setup ends in a disconnect, and waitFor runs the
        // looper until that callback arrives.
        assertTrue(waitFor(() -> heard.contains("disconnected")));
        helper.loadProductDetails(List.of("premium_weekly"), details);
        // Once disconnected, loadProductDetails fails at once with the fixed text, before any
        // reply is awaited.
        assertEquals(List.of("disconnected", "details failed Billing not ready"), heard);
    }

    @Test
    public void productDetailsAreReplacedOnlyOnOk() throws Exception {
        ProductDetails yearly = Play.details("premium_yearly", "Yearly", "$30.00", 30_000_000L);
        ProductDetails weekly = Play.details("premium_weekly", "Weekly", "$2.00", 2_000_000L);
        new BillingCallbackAdapter(helper, details, 0).onProductDetailsResponse(Play.result(OK), List.of(yearly));
        assertEquals("$30.00", helper.getPrice("premium_yearly"));
        assertEquals("USD", helper.getCurrency("premium_yearly"));

        new BillingCallbackAdapter(helper, details, 0).onProductDetailsResponse(Play.result(ERROR), List.of(weekly));
        // An ERROR response keeps the earlier details and reports code 6.
        assertSame(yearly, helper.getProductDetails("premium_yearly"));
        assertNull(helper.getProductDetails("premium_weekly"));

        new BillingCallbackAdapter(helper, details, 0).onProductDetailsResponse(Play.result(OK), List.of(weekly));
        // A later OK response replaces the whole set, so yearly is gone once only weekly arrives.
        assertNull(helper.getProductDetails("premium_yearly"));
        assertEquals("$2.00", helper.getPrice("premium_weekly"));
        assertEquals(List.of("details [premium_yearly]", "details failed Play says 6", "details [premium_weekly]"), heard);
    }

    @Test
    public void purchaseUpdatesReachTheListener() throws Exception {
        helper.setPurchaseListener(purchases);
        // Only the purchase labelled done is reported; pending ones produce neither success nor
        // failure.
        helper.onPurchasesUpdated(Play.result(OK), List.of(Play.purchase("p", "pending", 4, false), Play.purchase("p", "done", 0, false)));
        helper.onPurchasesUpdated(Play.result(OK), List.of(Play.purchase("p", "pending", 4, false)));
        // Cancelling reports the fixed text Canceled; other codes report their number, 7 for
        // ITEM_ALREADY_OWNED and 0 for OK with a null list.
        helper.onPurchasesUpdated(Play.result(USER_CANCELED), null);
        helper.onPurchasesUpdated(Play.result(ITEM_ALREADY_OWNED), null);
        helper.onPurchasesUpdated(Play.result(OK), null);
        assertEquals(List.of("bought done", "failed Canceled", "failed Play says 7", "failed Play says 0"), heard);
    }

    @Test
    public void acknowledgementOkStoresTheCheckTime() {
        new BillingCallbackAdapter(helper, acks, 1).onAcknowledgePurchaseResponse(Play.result(ERROR));
        assertEquals(0, billingPrefs.getLong("last_purchase_check", 0));
        long before = System.currentTimeMillis();
        new BillingCallbackAdapter(helper, acks, 1).onAcknowledgePurchaseResponse(Play.result(OK));
        // A failed acknowledgement leaves the key unset, and a successful one stores a time no
        // earlier than before.
        assertTrue(billingPrefs.getLong("last_purchase_check", 0) >= before);
        assertEquals(List.of("not acknowledged Play says 6", "acknowledged"), heard);
    }

    @Test
    public void aSuccessfulSetupChecksPurchasesAtMostEverySixHours() {
        BillingClient play = mock(BillingClient.class);
        when(play.isReady()).thenReturn(true);
        // RETURNS_SELF makes every chained builder setter return the builder, so whatever options
        // the helper sets, build hands back the mock client; the static newBuilder mock lasts only
        // inside the try block.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(play);
        try (MockedStatic<BillingClient> billing = mockStatic(BillingClient.class)) {
            billing.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
            helper.connect(null);
            ArgumentCaptor<BillingClientStateListener> setup = ArgumentCaptor.forClass(BillingClientStateListener.class);
            verify(play).startConnection(setup.capture());

            long sixHours = 6 * 60 * 60 * 1000L;
            // sixHours is 21,600,000 ms, and adding 60,000 puts the last check 5 h 59 min ago, so
            // setup must skip the query.
            billingPrefs.edit().putLong("last_purchase_check", System.currentTimeMillis() - sixHours + 60_000).commit();
            setup.getValue().onBillingSetupFinished(Play.result(OK));
            verify(play, never()).queryPurchasesAsync(any(QueryPurchasesParams.class), any());

            // The last check is now six hours old, and slightly older by the time the helper reads
            // it, so setup queries with a PurchasesQueryCallback.
            billingPrefs.edit().putLong("last_purchase_check", System.currentTimeMillis() - sixHours).commit();
            setup.getValue().onBillingSetupFinished(Play.result(OK));
            verify(play).queryPurchasesAsync(any(QueryPurchasesParams.class), any(PurchasesQueryCallback.class));
        }
    }

    @Test
    public void purchaseCheckReportsUnacknowledgedPurchasesAndStoresItsTimeOnlyOnOk() throws Exception {
        helper.setPurchaseListener(purchases);
        BillingClient play = Play.readyClient(helper);
        // The last check is set to now, yet both forced checks still query, so forcing ignores the
        // six-hour limit.
        billingPrefs.edit().putLong("last_purchase_check", System.currentTimeMillis()).commit();
        long before = System.currentTimeMillis();
        helper.forceCheckExistingPurchases();
        helper.forceCheckExistingPurchases();
        ArgumentCaptor<PurchasesResponseListener> reply = ArgumentCaptor.forClass(PurchasesResponseListener.class);
        verify(play, times(2)).queryPurchasesAsync(any(QueryPurchasesParams.class), reply.capture());
        long after = System.currentTimeMillis();

        // A non-OK reply reports nothing, even for the unacknowledged purchase it carries, and
        // leaves the stored time at 0 with the key present, since the default -1 is not returned.
        reply.getAllValues().get(0).onQueryPurchasesResponse(Play.result(SERVICE_UNAVAILABLE), List.of(Play.purchase("p", "lost", 0, false)));
        assertEquals(0, billingPrefs.getLong("last_purchase_check", -1));

        // getValue gives the listener from the second call; only the purchase that is neither
        // acknowledged nor labelled pending is reported.
        reply.getValue().onQueryPurchasesResponse(Play.result(OK), List.of(Play.purchase("p", "new", 0, false),
                Play.purchase("p", "old", 0, true), Play.purchase("p", "pending", 4, false)));
        assertEquals(List.of("bought new"), heard);
        long stored = billingPrefs.getLong("last_purchase_check", 0);
        // after was read before this reply was delivered, so the stored time must fall within the
        // forced calls rather than at reply time.
        assertTrue(stored >= before && stored <= after);
    }
}

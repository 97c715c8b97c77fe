/*
 * Helpers that play Google Play's part in the billing tests and switch the backend to other
 * settings. They build BillingResult, Purchase and ProductDetails objects from JSON, put a mocked
 * ready BillingClient into a helper, and push purchases into an activity's BillingHelper through
 * onPurchasesUpdated, the same entry Play uses. Private fields of activities and helpers are read
 * and replaced by reflection, so these helpers depend on field names such as billingHelper,
 * billingClient and progress. withOtherSettings starts a second backend and redirects the app to
 * it only while its body runs.
 */
package com.prisalio.app.billing;

import static com.prisalio.app.TestBackend.waitFor;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prisalio.app.R;
import com.prisalio.app.utils.Prefs;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Play's side of the billing tests (purchases, product details, a ready client) and other backend settings. */
final class Play {
    static BillingResult result(int code) {
        // The debug message carries the code so a failing assertion on a shown message points to
        // the response that caused it.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("Play says " + code).build();
    }

    /** A purchase as Play hands it over; purchaseState 4 is pending, anything else purchased. */
    static Purchase purchase(String productId, String token, int state, boolean acknowledged) throws Exception {
        // The order id, token and product come from the arguments, so every purchase in a test can
        // be told apart by its token.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.prisalio.app")
                .put("productId", productId).put("purchaseTime", 1L).put("purchaseState", state)
                .put("purchaseToken", token).put("acknowledged", acknowledged).toString(), "signature");
    }

    static ProductDetails details(String productId, String name, String price, long micros) throws Exception {
        // A subscription with one offer and one yearly pricing phase, so the price and micros
        // given here are the only price the paywall can show.
        String json = new JSONObject().put("productId", productId).put("type", "subs").put("name", name)
                .put("subscriptionOfferDetails", new org.json.JSONArray().put(new JSONObject().put("offerIdToken", "offer")
                        .put("pricingPhases", new org.json.JSONArray().put(new JSONObject().put("billingPeriod", "P1Y")
                                .put("priceCurrencyCode", "USD").put("formattedPrice", price).put("priceAmountMicros", micros)))))
                .toString();
        // The constructor taking the JSON string is not public, so it is opened by reflection.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    /**
     * getDeclaredField only looks at the owner's own class, so a field inherited from a superclass
     * is not found and an exception is thrown.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Replaces the field's value on this one object; same lookup rule as field.
     */
    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Gives the helper a Play connection that is ready; Play's answers are then delivered by the test. */
    static BillingClient readyClient(BillingHelper helper) throws Exception {
        // Apart from the stubbed calls, the mock returns Mockito's defaults, so tests stub or
        // capture every other call themselves.
        BillingClient client = mock(BillingClient.class);
        when(client.isReady()).thenReturn(true);
        // Launching the flow always succeeds, and the purchase result is then delivered separately
        // with deliver.
        when(client.launchBillingFlow(any(), any())).thenReturn(result(BillingClient.BillingResponseCode.OK));
        // Replacing the helper's connection means any later setup the helper does on its own
        // client never reaches this mock.
        setField(helper, "billingClient", client);
        return client;
    }

    /** Delivers a purchase as Play does, to the activity's helper. */
    static void deliver(Activity activity, Purchase purchase) throws Exception {
        ((BillingHelper) field(activity, "billingHelper"))
                .onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase));
    }

    /**
     * Delivers a purchase whose token the backend does not know: verify is asked three times, 2 s
     * and then 4 s after a refusal (the spinner shows each attempt), then the failure toast; no premium.
     */
    static void assertUnpaidPurchaseRefused(Activity activity, String productId) throws Exception {
        List<long[]> shown = new ArrayList<>();   // {visibility, uptime} of the activity's spinner
        ProgressBar spinner = new ProgressBar(activity) {
            @Override public void setVisibility(int v) {
                super.setVisibility(v);
                if (shown != null) shown.add(new long[] {v, SystemClock.uptimeMillis()});
            }
        };
        // Drops any visibility changes made while the spinner was being built, so the list starts
        // with the first verification attempt.
        shown.clear();
        // The activity's own spinner is swapped for the recording one, so every show and hide
        // during verification is logged with its time.
        setField(activity, "progress", spinner);
        // The token starts with "unpaid-", which the backend has not been told is paid, so each
        // verify attempt is refused.
        deliver(activity, purchase(productId, "unpaid-" + productId, 0, false));
        String failed = activity.getString(R.string.premium_verification_failed);
        // Two waits in a row give the retries more time: about 2 s plus 4 s of backoff on top of
        // the three requests.
        assertTrue(waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()))
                || waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // Three attempts, each showing and then hiding the spinner, give exactly six entries.
        assertEquals(6, shown.size());
        // Even entries are shows, odd ones hides: VISIBLE, GONE, VISIBLE, GONE, VISIBLE, GONE.
        for (int i = 0; i < 6; i++) assertEquals(i % 2 == 0 ? View.VISIBLE : View.GONE, shown.get(i)[0]);
        // The gap from the first hide to the second show must be 2000 ms within 10 ms, and from
        // the second hide to the third show 4000 ms.
        assertEquals(2000, shown.get(2)[1] - shown.get(1)[1], 10);
        assertEquals(4000, shown.get(4)[1] - shown.get(3)[1], 10);
        assertFalse(new Prefs(activity).isPremium());
    }

    /** A backend with other settings: no trial, no exit offer, a 15 s special offer. Runs body against it. */
    static void withOtherSettings(ThrowingRunnable body) throws Exception {
        // A temporary data folder takes copies of the stub server and location lists, so only the
        // settings differ from the usual backend.
        Path dir = Files.createTempDirectory("settings");
        for (String f : new String[] {"servers.json", "locations.json"}) Files.copy(Path.of("stubs/backend", f), dir.resolve(f));
        // The stub settings are read and changed in memory: trial and exit offer turned off, the
        // exit offer product removed, and the special offer timer set to 15 s.
        JsonObject settings = JsonParser.parseString(Files.readString(Path.of("stubs/backend/settings.json"))).getAsJsonObject();
        JsonObject config = settings.getAsJsonObject("paywallConfig");
        config.addProperty("normalTrialEnabled", false);
        config.addProperty("exitOfferEnabled", false);
        config.remove("exitOfferProduct");
        config.addProperty("specialOfferTimerSeconds", 15);
        Files.writeString(dir.resolve("settings.json"), settings.toString());
        // The current API address is kept so it can be put back once body has run.
        String url = System.getProperty("prisalio.api.url");
        // The data folder is only set while the server starts, so backends started later read the
        // usual stub data again.
        System.setProperty("backend.data", dir.toString());
        // Port 0 lets the system pick a free port; the app is then pointed at its address.
        BackendServer other = BackendServer.start(0);
        System.clearProperty("backend.data");
        System.setProperty("prisalio.api.url", other.url());
        try {
            body.run();
        } finally {
            System.setProperty("prisalio.api.url", url);
            other.stop();
        }
    }

    /**
     * Lets body call code that throws checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private Play() {}
}

/*
 * Tests the paywall screen against the stub backend started in setUp: the product rows built from
 * the backend settings, selection, the trial switch, how closing depends on where the paywall was
 * opened from, and the purchase path. Without Play the rows show backend data only; the last test
 * swaps in a mocked, ready BillingClient through Play.readyClient and answers its callbacks by
 * hand. Premium must be stored only after the backend verifies the purchase token and Play
 * acknowledges the purchase, and each test checks one step of that path.
 */
package com.prisalio.app.billing;

import static com.prisalio.app.TestBackend.waitFor;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.ExitOfferActivity;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    /**
     * The extra tells the paywall whether it came from the splash, which decides where close
     * leads.
     */
    private PaywallActivity open(boolean fromSplash, int rows) {
        Intent intent = new Intent(app, PaywallActivity.class).putExtra(PaywallActivity.EXTRA_FROM_SPLASH, fromSplash);
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, intent).setup().get();
        // The rows are filled after the backend reply, so the helper waits until the expected
        // number of rows is present.
        assertTrue(waitFor(() -> rows(paywall).getChildCount() == rows));
        return paywall;
    }

    private static ViewGroup rows(PaywallActivity a) {
        return a.findViewById(Res.id(a, "packages_container"));
    }

    /**
     * Looks the id up from the row, so it only finds views inside that one row.
     */
    private static <T extends View> T in(View row, String id) {
        return row.findViewById(Res.id(row.getContext(), id));
    }

    private static CharSequence text(View row, String id) {
        return ((TextView) in(row, id)).getText();
    }

    @Test
    public void showsARowPerProductAndSwapsToTrialProducts() {
        // Three regular products come from the backend settings: weekly, monthly and yearly, in
        // that order.
        PaywallActivity paywall = open(false, 3);
        View weekly = rows(paywall).getChildAt(0);
        assertEquals("premium_weekly", text(weekly, "package_title").toString());
        // No Play details have arrived, so the price falls back to "N/A", and the weekly row has
        // no discount badge.
        assertEquals("N/A", text(weekly, "package_price").toString());
        assertEquals(View.GONE, in(weekly, "discount_badge").getVisibility());
        // Only the yearly row, the third, carries a visible discount badge.
        assertEquals("-40%", text(rows(paywall).getChildAt(2), "discount_badge").toString());
        assertEquals(View.VISIBLE, in(rows(paywall).getChildAt(2), "discount_badge").getVisibility());

        // Clicking a row selects it: its radio is checked, the others are cleared, and the
        // backgrounds swap between the selected and normal drawables.
        rows(paywall).getChildAt(1).performClick();
        View monthly = rows(paywall).getChildAt(1);
        assertTrue(((RadioButton) in(monthly, "package_radio")).isChecked());
        assertFalse(((RadioButton) in(rows(paywall).getChildAt(0), "package_radio")).isChecked());
        assertEquals(R.drawable.package_item_selected_bg, shadowOf(monthly.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.package_item_bg, shadowOf(rows(paywall).getChildAt(0).getBackground()).getCreatedFromResId());

        View trialSwitch = paywall.findViewById(Res.id(paywall, "trial_switch"));
        assertEquals(View.VISIBLE, trialSwitch.getVisibility());
        assertEquals(View.GONE, paywall.findViewById(Res.id(paywall, "trial_info_text")).getVisibility());
        // Turning the trial switch on replaces the three rows with the single trial product and
        // shows the trial note.
        trialSwitch.performClick();
        assertEquals(1, rows(paywall).getChildCount());
        assertEquals("premium_yearly_trial", text(rows(paywall).getChildAt(0), "package_title").toString());
        assertEquals(View.VISIBLE, paywall.findViewById(Res.id(paywall, "trial_info_text")).getVisibility());
    }

    @Test
    public void subscribeWithoutPlayReportsTheFailure() {
        PaywallActivity paywall = open(false, 3);
        View subscribe = paywall.findViewById(Res.id(paywall, "subscribe_button"));
        // Without a ready Play connection the purchase fails with the "Billing not ready" message,
        // and the button stays enabled so the user can try again.
        subscribe.performClick();
        assertEquals(paywall.getString(R.string.premium_purchase_failed, "Billing not ready"), ShadowToast.getTextOfLatestToast());
        assertTrue(subscribe.isEnabled());
    }

    @Test
    public void closeLeadsToTheExitOfferOnlyFromSplash() throws Exception {
        // From the splash, close leads to the exit offer and finishes the paywall.
        PaywallActivity fromSplash = open(true, 3);
        fromSplash.findViewById(Res.id(fromSplash, "close_button")).performClick();
        assertEquals(ExitOfferActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fromSplash.isFinishing());

        // Opened from elsewhere, close only finishes the paywall; no other screen is started.
        PaywallActivity fromMenu = open(false, 3);
        fromMenu.findViewById(Res.id(fromMenu, "close_button")).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(fromMenu.isFinishing());

        // Settings without trial and without exit offer: no trial switch, and close from splash goes home.
        Play.withOtherSettings(() -> {
            // With the exit offer turned off, close from the splash leads straight to the home
            // screen instead.
            PaywallActivity paywall = open(true, 3);
            assertEquals(View.GONE, paywall.findViewById(Res.id(paywall, "trial_switch_container")).getVisibility());
            paywall.findViewById(Res.id(paywall, "close_button")).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        });
    }

    @Test
    public void unpaidPurchaseIsRefusedThreeTimes() throws Exception {
        // The purchase is refused after three verification attempts, and the paywall stays open.
        PaywallActivity paywall = open(false, 3);
        Play.assertUnpaidPurchaseRefused(paywall, "premium_weekly");
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void paidPurchaseWithoutAcknowledgementStoresNoPremium() throws Exception {
        PaywallActivity paywall = open(false, 3);
        backend.markTokenPaid("paid-1");
        // The backend accepts the token, so verification passes and the paywall closes, but with
        // no acknowledgement from Play no premium is stored and no screen is opened.
        Play.deliver(paywall, Play.purchase("premium_weekly", "paid-1", 0, false));
        assertTrue(waitFor(paywall::isFinishing));
        assertFalse(new Prefs(app).isPremium());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void premiumIsStoredOnceVerifiedAndAcknowledged() throws Exception {
        PaywallActivity paywall = open(false, 3);
        // The helper is read by reflection so its Play connection can be replaced by a mock that
        // reports ready.
        BillingHelper helper = (BillingHelper) Play.field(paywall, "billingHelper");
        BillingClient play = Play.readyClient(helper);
        // With Play ready, flipping the trial switch on and off reloads the regular products from Play.
        View trialSwitch = paywall.findViewById(Res.id(paywall, "trial_switch"));
        // Each time the regular products come back, they are asked from Play again, which is why
        // two detail queries are expected after switching on and off.
        trialSwitch.performClick();
        trialSwitch.performClick();
        ArgumentCaptor<ProductDetailsResponseListener> detailsReply = ArgumentCaptor.forClass(ProductDetailsResponseListener.class);
        verify(play, times(2)).queryProductDetailsAsync(any(), detailsReply.capture());
        // getValue answers the last query, the one for the regular products after the switch was
        // turned off.
        detailsReply.getValue().onProductDetailsResponse(Play.result(BillingClient.BillingResponseCode.OK),
                List.of(Play.details("premium_yearly", "Yearly", "$30.00", 30_000_000L)));
        View yearly = rows(paywall).getChildAt(2);
        assertEquals("Yearly", text(yearly, "package_title").toString());
        assertEquals("$30.00", text(yearly, "package_price").toString());
        // $50.00 matches $30.00 with the yearly -40% badge undone: 30 / (1 - 0.4) = 50.
        assertEquals("$50.00", text(yearly, "package_old_price").toString());

        yearly.performClick();
        paywall.findViewById(Res.id(paywall, "subscribe_button")).performClick();
        // same(paywall) checks that the flow is launched with this very activity.
        verify(play).launchBillingFlow(same(paywall), any());
        backend.markTokenPaid("paid-2");
        Play.deliver(paywall, Play.purchase("premium_yearly", "paid-2", 0, false));
        ArgumentCaptor<AcknowledgePurchaseParams> ack = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        ArgumentCaptor<AcknowledgePurchaseResponseListener> ackReply = ArgumentCaptor.forClass(AcknowledgePurchaseResponseListener.class);
        // Acknowledgement is only asked for after the backend has verified the token, which
        // happens asynchronously, so the test polls the mock's calls until it appears.
        assertTrue(waitFor(() -> mockingDetails(play).getInvocations().stream()
                .anyMatch(i -> i.getMethod().getName().equals("acknowledgePurchase"))));
        verify(play).acknowledgePurchase(ack.capture(), ackReply.capture());
        assertEquals("paid-2", ack.getValue().getPurchaseToken());
        // Premium must still be absent while Play has not answered the acknowledgement.
        assertFalse(new Prefs(app).isPremium());

        // Only after Play reports the acknowledgement as OK is the subscription stored, and the
        // user is sent home.
        ackReply.getValue().onAcknowledgePurchaseResponse(Play.result(BillingClient.BillingResponseCode.OK));
        assertTrue(new Prefs(app).hasActiveSubscription());
        // The expiry must lie more than 29 days ahead: 29 * 24 * 3,600,000 = 2,505,600,000 ms
        // after now.
        assertTrue(new Prefs(app).getExpiry() > System.currentTimeMillis() + 29L * 24 * 3_600_000);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(paywall.isFinishing());
    }
}

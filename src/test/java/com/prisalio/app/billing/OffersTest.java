/*
 * Drives the exit and special offer screens against the stub backend that setUp starts, checking
 * what they show, how they close and where they lead. The helpers build an activity and wait until
 * the backend's offer data has reached its views, so assertions never race the network reply.
 * assertWentHome reads the next activity started on the application and requires MainActivity with
 * the source finishing. Purchase tests use Play to deliver purchases straight into the activity's
 * billing helper, after marking the token as paid on the backend when needed.
 */
package com.prisalio.app.billing;

import static com.prisalio.app.TestBackend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.ExitOfferActivity;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.SpecialOfferActivity;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A backend is started before every test, so the activities always have settings to load.
        backend = TestBackend.start();
    }

    private static TextView text(Activity a, String id) {
        return a.findViewById(Res.id(a, id));
    }

    private ExitOfferActivity exitOffer() {
        ExitOfferActivity offer = Robolectric.buildActivity(ExitOfferActivity.class).setup().get();
        // "-50%" in the discount view shows the offer data has arrived; until then the other views
        // hold no backend values.
        assertTrue(waitFor(() -> "-50%".contentEquals(text(offer, "exit_discount").getText())));
        return offer;
    }

    private SpecialOfferActivity specialOffer() {
        // The offer's 60 s ring animation would otherwise let every idle fast-forward the clock frame by frame.
        ShadowChoreographer.setPaused(true);
        SpecialOfferActivity offer = Robolectric.buildActivity(SpecialOfferActivity.class).setup().get();
        // Waits for both the visible discount and a timer that no longer reads "00", since the
        // countdown is only filled in once the settings have arrived.
        assertTrue(waitFor(() -> offer.findViewById(Res.id(offer, "special_discount")).getVisibility() == View.VISIBLE
                && !"00".equals(digits(offer))));
        return offer;
    }

    /**
     * Joins the two timer digit views, so a remaining time of 14 s reads "14".
     */
    private static String digits(Activity a) {
        return text(a, "timer_tens").getText() + "" + text(a, "timer_ones").getText();
    }

    /**
     * Consumes the next started activity, so a second call only sees activities started after the
     * first.
     */
    private void assertWentHome(Activity from) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void exitOfferShowsItsDiscountAndLeavesHome() throws Exception {
        ExitOfferActivity offer = exitOffer();
        assertEquals(View.VISIBLE, text(offer, "exit_discount").getVisibility());
        assertEquals(View.GONE, text(offer, "exit_old_price").getVisibility());   // no Play price to discount
        offer.findViewById(Res.id(offer, "exit_close_button")).performClick();
        assertWentHome(offer);

        ExitOfferActivity other = exitOffer();
        // The back button must lead home the same way as the close button.
        other.getOnBackPressedDispatcher().onBackPressed();
        assertWentHome(other);

        // Without an exit offer in the settings, the screen has nothing to show and must finish by
        // itself and go home.
        Play.withOtherSettings(() -> {
            ExitOfferActivity missing = Robolectric.buildActivity(ExitOfferActivity.class).setup().get();
            assertTrue(waitFor(missing::isFinishing));
            assertWentHome(missing);
        });
    }

    @Test
    public void exitOfferPurchaseNeedsVerifyAndAcknowledgement() throws Exception {
        ExitOfferActivity offer = exitOffer();
        // A refused verification must not start any screen, so no activity may be waiting
        // afterwards.
        Play.assertUnpaidPurchaseRefused(offer, "premium_yearly_exit");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the backend knows the token as paid, verification passes and the offer closes and
        // leads home.
        backend.markTokenPaid("exit-paid");
        Play.deliver(offer, Play.purchase("premium_yearly_exit", "exit-paid", 0, false));
        assertTrue(waitFor(offer::isFinishing));
        assertWentHome(offer);
        // The mocked Play connection never acknowledges, so premium must not be stored even after
        // a paid purchase.
        assertFalse(new Prefs(app).isPremium());
    }

    @Test
    public void specialOfferCountsDownFromTheSettingsAndClosesAtZero() throws Exception {
        Play.withOtherSettings(() -> {
            SpecialOfferActivity offer = specialOffer();
            String first = digits(offer);   // 15 s from the settings, or 14 once a few ms have passed
            assertTrue(first, first.equals("15") || first.equals("14"));
            assertEquals("60%", text(offer, "discount_percent_text").getText().toString());
            assertEquals(View.VISIBLE, offer.findViewById(Res.id(offer, "special_discount")).getVisibility());
            // No Play price is available, so the price view shows "N/A".
            assertEquals("N/A", text(offer, "special_price").getText().toString());

            // The countdown runs on the main looper, so idling it by one second must lower the
            // shown number by exactly one, for example 15 to 14.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(String.valueOf(Integer.parseInt(first) - 1), digits(offer));
            // If the timer started at 15, 1 s plus 13.5 s leaves about 0.5 s, so the screen is
            // still open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(13_500));
            assertFalse(offer.isFinishing());
            // One more second passes zero, and the screen must have closed itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
            assertTrue(offer.isFinishing());
        });

        // With the default settings again, the close button must finish the screen at once,
        // without waiting for the timer.
        SpecialOfferActivity closed = specialOffer();
        closed.findViewById(Res.id(closed, "special_close_button")).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void specialOfferPurchaseNeedsVerifyAndAcknowledgement() throws Exception {
        SpecialOfferActivity offer = specialOffer();
        // A refused purchase leaves the special offer open, unlike the exit offer, which is also
        // checked for no next activity.
        Play.assertUnpaidPurchaseRefused(offer, "premium_yearly_special");
        assertFalse(offer.isFinishing());

        backend.markTokenPaid("special-paid");
        Play.deliver(offer, Play.purchase("premium_yearly_special", "special-paid", 0, false));
        // A verified purchase closes the offer, but without an acknowledgement premium is still
        // not stored.
        assertTrue(waitFor(offer::isFinishing));
        assertFalse(new Prefs(app).isPremium());
    }
}

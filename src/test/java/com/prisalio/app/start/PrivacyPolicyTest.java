/*
 * Tests the privacy consent screen against a locally started backend. The accept button stays
 * disabled until the screen's settings reply arrives. After acceptance, the destination depends on
 * where the screen was opened from: Main after onboarding, the paywall for a free user coming from
 * the splash. Back and close both go through a confirmation dialog before the app closes.
 */
package com.prisalio.app.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.activities.PrivacyPolicyActivity;
import com.prisalio.app.activities.SplashActivity;
import com.prisalio.app.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptAfterOnboardingStoresConsentAndGoesHome() throws Exception {
        TestBackend.start();
        Intent intent = new Intent(app, PrivacyPolicyActivity.class).putExtra("FROM_ONBOARDING", true);
        // The activity is driven stage by stage so the button can be checked before start() has
        // run. postCreate(null) passes no saved state.
        ActivityController<PrivacyPolicyActivity> screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).create();
        PrivacyPolicyActivity activity = screen.get();
        Button accept = activity.findViewById(R.id.btnAccept);
        assertFalse(accept.isEnabled());   // the settings reply can't have been handled yet
        screen.start().postCreate(null).resume().visible();
        assertTrue(TestBackend.waitFor(accept::isEnabled));

        accept.performClick();
        // Consent is read back through the static isPrivacyAccepted, which is the same check the
        // other screens can use.
        assertTrue(PrivacyPolicyActivity.isPrivacyAccepted(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * First launch is done but no consent is stored, so the splash opens the privacy screen. That
     * captured intent is reused to build the screen, so whatever the splash put in it is kept. No
     * premium is granted, so accepting goes to the paywall with from_splash set.
     */
    @Test
    public void acceptFromSplashSendsAFreeUserToThePaywall() throws Exception {
        TestBackend.start();
        new Prefs(app).setFirstLaunchCompleted();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A one-element array lets the polling lambda hand the started intent back out.
        Intent[] next = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class, next[0]).setup().get();
        Button accept = activity.findViewById(R.id.btnAccept);
        assertTrue(TestBackend.waitFor(accept::isEnabled));

        accept.performClick();
        Intent paywall = shadowOf(app).getNextStartedActivity();
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertTrue(paywall.getBooleanExtra("from_splash", false));
    }

    /**
     * The positive button of the back dialog only dismisses it and keeps the activity. The close
     * button's dialog uses its negative button, labelled "Close app", to finish. Consent must stay
     * unset after closing.
     */
    @Test
    public void backAndCloseAskBeforeClosingTheApp() throws Exception {
        TestBackend.start();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dismissal posted by the click has run before showing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnClose).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Close app", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyPolicyActivity.isPrivacyAccepted(app));
    }
}

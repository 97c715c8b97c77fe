/*
 * Tests app start-up and the splash routing against a local backend. The Application registers the
 * VPN notification channel and starts mobile ads. The splash syncs the device and settings, then
 * opens onboarding, privacy, the paywall or Main based on the first-launch flag, the consent flag
 * in privacy_prefs, and the subscription returned for this device id. splashRoute is the shared
 * driver that returns whichever screen the splash started.
 */
package com.prisalio.app.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.MobileAds;
import com.prisalio.app.MainApp;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.LocationAdCallbackListener;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.OnboardingActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.activities.PrivacyPolicyActivity;
import com.prisalio.app.activities.SplashActivity;
import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Needs no backend; only the work done when the Application is created is checked.
     */
    @Test
    public void appStartRegistersTheVpnChannelAndStartsAds() {
        assertTrue(app instanceof MainApp);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("vpn_channel"));
        assertNotNull(MobileAds.getInitializationStatus());
    }

    /**
     * After the settings sync, AdsConfig holds a rewarded id and allows interstitials, so the
     * splash feeds the backend settings into AdsConfig.
     */
    @Test
    public void firstLaunchSyncsSettingsAndOpensOnboarding() throws Exception {
        TestBackend.start();
        assertEquals(OnboardingActivity.class.getName(), splashRoute().getComponent().getClassName());
        AdsConfig ads = AdsConfig.getInstance(app);
        assertTrue(ads.hasRewardedId());
        assertTrue(ads.canShowInterstitial());
    }

    /**
     * All steps run against one backend. Without consent the splash routes to privacy. With
     * consent but no subscription it goes to the paywall with from_splash set. Once the backend
     * grants premium to this device's id, the splash stores premium and the exact expiry millis in
     * Prefs and goes to Main.
     */
    @Test
    public void routesByConsentAndSubscription() throws Exception {
        BackendServer backend = TestBackend.start();
        Prefs prefs = new Prefs(app);
        prefs.setFirstLaunchCompleted();
        assertEquals(PrivacyPolicyActivity.class.getName(), splashRoute().getComponent().getClassName());

        acceptPrivacy();
        Intent paywall = splashRoute();
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertTrue(paywall.getBooleanExtra("from_splash", false));

        long until = System.currentTimeMillis() + 3_600_000L;
        backend.grantPremium(DeviceId.get(app), until);
        assertEquals(MainActivity.class.getName(), splashRoute().getComponent().getClassName());
        assertTrue(prefs.isPremium());
        assertEquals(until, prefs.getExpiry());
    }

    @Test
    public void networkFailureStillRoutesOn() throws Exception {
        TestBackend.start();
        new Prefs(app).setFirstLaunchCompleted();
        acceptPrivacy();
        String url = System.getProperty("prisalio.api.url");
        int port;
        // Binding port 0 gets a free port, and the socket is closed right away so nothing listens
        // there and every API request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("prisalio.api.url", "http://127.0.0.1:" + port + "/");
        try {
            // Without settings there is no paywall config, so a free user goes home.
            assertEquals(MainActivity.class.getName(), splashRoute().getComponent().getClassName());
            assertFalse(AdsConfig.getInstance(app).hasRewardedId());
        } finally {
            // Restores the API URL so later tests reach the backend again.
            System.setProperty("prisalio.api.url", url);
        }
    }

    /**
     * Only create() runs, and the ad callback is invoked directly. The splash must start
     * MainActivity and finish without waiting for any other event.
     */
    @Test
    public void closingTheAppOpenAdRoutesOn() throws Exception {
        TestBackend.start();
        new Prefs(app).setFirstLaunchCompleted();
        acceptPrivacy();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // What the ad SDK calls when the user closes the ad the splash showed.
        new LocationAdCallbackListener(splash, 2).onAdClosed();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private void acceptPrivacy() {
        // Sets consent directly instead of going through the privacy screen. commit() writes
        // synchronously, so the flag is stored before the splash reads it.
        app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit();
    }

    /** Starts the splash and returns the screen it opens (after the device sync and settings). */
    private Intent splashRoute() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Polls for the first activity the splash starts once its network calls finish. The splash
        // must also be finishing as it hands off.
        assertTrue(TestBackend.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertTrue(splash.isFinishing());
        return next[0];
    }
}

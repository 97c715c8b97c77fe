/*
 * Holds the launch screen while two independent network calls run: one registers the device and
 * stores its token, premium flag and expiry in Prefs, the other fetches ad and paywall settings.
 * Each callback raises its own flag whether it succeeds or fails, and checkAndProceed moves on
 * only once both are set, padding the wait to at least MIN_SPLASH_TIME. From there
 * showAppOpenAndGoMain may show an app-open ad, and goMain picks the next screen and finishes this
 * one. The isFinishing flag, also set in onDestroy, stops any later callback from navigating a
 * second time.
 */
package com.prisalio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.ads.AppOpenManager;
import com.prisalio.app.model.DeviceResponse;
import com.prisalio.app.model.EnsureDeviceRequest;
import com.prisalio.app.model.PaywallConfig;
import com.prisalio.app.model.SettingsResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.vpn.WgVpnService;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    /**
     * Minimum time in milliseconds the splash stays up, measured from startTime set in onCreate.
     */
    private static final int MIN_SPLASH_TIME = 500;

    /**
     * Paywall settings from the settings call; stays null if that call fails, which goMain treats
     * as no paywall.
     */
    private PaywallConfig config;
    private long startTime;
    /**
     * Each flag is set once its call has finished, successfully or not; navigation waits for both.
     */
    private boolean deviceSynced = false;
    private boolean settingsLoaded = false;

    /**
     * Set by goMain and onDestroy; every navigation step returns early once it is true, so the
     * next screen is started at most once.
     */
    private boolean isFinishing = false;

    private Handler splashHandler;
    /**
     * Kept so onDestroy can cancel the delayed ad-and-navigate step if the activity goes away
     * first.
     */
    private Runnable splashRunnable;

    // Entry points used by the shared callback classes
    public static void runGoMain(SplashActivity activity) {
        activity.goMain();
    }

    /**
     * TaskRunnable's default case calls this entry point.
     */
    public static void runShowAppOpenAndGoMain(SplashActivity activity) {
        activity.showAppOpenAndGoMain();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();
        splashHandler = new Handler(Looper.getMainLooper());

        // Both calls start at once and may finish in either order; checkAndProceed in each
        // callback joins them.
        ensureDevice();
        loadAdSettings();
    }

    private void ensureDevice() {
        Prefs prefs = new Prefs(this);
        ApiService api = ApiClient.get().create(ApiService.class);

        String deviceId = DeviceId.get(this);

        api.ensureDevice(new EnsureDeviceRequest(deviceId, "1.0.8"))
                .enqueue(new Callback<DeviceResponse>() {
                    @Override
                    public void onResponse(Call<DeviceResponse> call, Response<DeviceResponse> response) {
                        // On an unsuccessful or empty response, Prefs keep whatever token, premium
                        // flag and expiry they already held.
                        if (response.isSuccessful() && response.body() != null && response.body().device != null) {
                            DeviceResponse.Device d = response.body().device;
                            prefs.setToken(d.deviceId);
                            prefs.setPremium(d.premium);

                            // A positive numeric expiry wins; otherwise premiumUntil is parsed as
                            // a UTC timestamp, and an absent or unparseable value stores 0.
                            if (d.subscriptionExpiry != null && d.subscriptionExpiry > 0) {
                                prefs.setExpiry(d.subscriptionExpiry);
                            } else if (d.premiumUntil != null && !d.premiumUntil.isEmpty()) {
                                try {
                                    long expiry = parseIsoDate(d.premiumUntil);
                                    prefs.setExpiry(expiry);
                                } catch (Exception e) {
                                    prefs.setExpiry(0L);
                                }
                            } else {
                                prefs.setExpiry(0L);
                            }

                        }

                        // Marked even when nothing was stored, so a rejected response never blocks
                        // the splash.
                        markDeviceSynced();
                        checkAndProceed();
                    }

                    @Override
                    public void onFailure(Call<DeviceResponse> call, Throwable t) {
                        markDeviceSynced();
                        checkAndProceed();
                    }
                });
    }

    /**
     * Accepts only the exact layout with milliseconds and a literal Z; any other input throws
     * inside and returns 0 instead of an epoch in milliseconds.
     */
    private long parseIsoDate(String isoDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date date = sdf.parse(isoDate);
            return date.getTime(); // ms epoch
        } catch (Exception e) {
            return 0;
        }
    }

    private void loadAdSettings() {
        ApiService api = ApiClient.get().create(ApiService.class);

        api.getSettings().enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SettingsResponse s = response.body();
                    config = s.paywallConfig;


                    // ✅ Save ad unit IDs (includes AppOpen)
                    AdsConfig.getInstance(SplashActivity.this).saveSettings(
                            s.admobBannerId,
                            s.admobInterstitialId,
                            s.admobRewardedId,
                            s.admobAppOpenId
                    );

                    // Only reached on a successful settings response, after the ad unit IDs have
                    // been saved.
                    AppOpenManager.load();

                }
                markSettingsLoaded();
                checkAndProceed();
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
                markSettingsLoaded();
                checkAndProceed();
            }
        });
    }

    private void markDeviceSynced() {
        deviceSynced = true;
    }

    private void markSettingsLoaded() {
        settingsLoaded = true;
    }

    private void checkAndProceed() {
        // Called from all four callbacks; only the second of the two calls to finish passes this
        // test.
        if (deviceSynced && settingsLoaded) {
            goMainAfterDelay();
        }
    }

    private void goMainAfterDelay() {
        if (isFinishing) return;

        // Example: if both calls return 200 ms after onCreate, remaining is 300 and the step is
        // posted for 300 ms; at 700 ms it is -200 and runs at once.
        long elapsedTime = System.currentTimeMillis() - startTime;
        long remainingTime = MIN_SPLASH_TIME - elapsedTime;

        if (remainingTime > 0) {
            splashRunnable = this::showAppOpenAndGoMain;
            splashHandler.postDelayed(splashRunnable, remainingTime);
        } else {
            showAppOpenAndGoMain();
        }
    }

    private void showAppOpenAndGoMain() {
        if (isFinishing) return;

        // 🛡️ No app open ad until privacy is accepted
        if (!PrivacyPolicyActivity.isPrivacyAccepted(this)) {
            goMain(); // Skip ad, route to Onboarding/Privacy
            return;
        }

        if (WgVpnService.isVpnConnected(this)) {
            goMain();
            return;
        }

        // If an ad is shown this method does not navigate; the next step is left to the listener
        // built with this activity and case 2. If no ad is shown, navigation happens immediately.
        boolean adShown = AppOpenManager.showIfAvailable(this, new LocationAdCallbackListener(this, 2));
        if (!adShown) {
            goMain();
        }
    }

    private void goMain() {
        if (isFinishing) return;
        // Set before any branch so repeated calls from a timer, ad callback or entry point do
        // nothing.
        isFinishing = true; // Mark as finished

        Prefs prefs = new Prefs(this);

        // First launch takes priority over the privacy and premium checks; it returns early, so
        // the shared finish below is not reached twice.
        if (prefs.isFirstLaunch()) {
            Intent intent = new Intent(SplashActivity.this, OnboardingActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;

        } else if (!PrivacyPolicyActivity.isPrivacyAccepted(this)) {
            Intent intent = new Intent(SplashActivity.this, PrivacyPolicyActivity.class);
            startActivity(intent);

        } else {
            boolean isPremium = prefs.isPremium();

            // Only a non-premium user with a loaded config that enables the normal paywall sees
            // PaywallActivity, flagged with from_splash; every other case, including a null
            // config, opens MainActivity.
            if (!isPremium && config != null && config.normalPaywallEnabled) {
                Intent intent = new Intent(SplashActivity.this, PaywallActivity.class);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                intent.putExtra("from_splash", true);
                startActivity(intent);
            } else if (isPremium || (config != null && !config.normalPaywallEnabled)) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Network callbacks can still arrive after destruction; this flag makes them return before
        // navigating.
        isFinishing = true;
        if (splashHandler != null && splashRunnable != null) {
            splashHandler.removeCallbacks(splashRunnable);
        }
    }


}

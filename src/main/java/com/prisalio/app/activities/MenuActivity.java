/*
 * Settings menu screen that shows a shortened device ID and the current plan, wires menu buttons
 * to navigation, store, share and email intents, and lets free users trade a rewarded ad for trial
 * premium. In the rewarded flow, showRewardedAdForPremium shows the ad. On an earned reward,
 * activateTrialPremium posts the device ID to the backend. On success it stores premium state in
 * Prefs, bumps a per-day counter and returns to the main screen. The isProcessingReward flag is
 * held from the tap until the ad or network callback finishes. updateRewardedButton recomputes the
 * watch-ad button on create, on resume and on every local VPN state broadcast.
 */
package com.prisalio.app.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisalio.app.R;
import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.ads.AdsManager;
import com.prisalio.app.model.TrialPremiumRequest;
import com.prisalio.app.model.TrialPremiumResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.vpn.WgVpnService;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MenuActivity extends AppCompatActivity {

    /**
     * Set on entry to showRewardedAdForPremium and cleared on each exit path: limit reached, ad
     * not shown, ad closed without reward, backend response or network failure. compareAndSet
     * makes a second tap during that span show a wait message instead of starting another ad.
     */
    private final AtomicBoolean isProcessingReward = new AtomicBoolean(false);
    /**
     * Upper bound on successful reward activations per local day. It is compared with the stored
     * counter both to hide the button and to refuse a tap.
     */
    private static final int MAX_DAILY_REWARDED = 3;
    private static final String PREFS_REWARDED = "rewarded_prefs";
    /**
     * Counters live in their own SharedPreferences file, apart from Prefs. The key is this prefix
     * plus the yyyyMMdd date, so each day starts a fresh key that reads as 0.
     */
    private static final String KEY_REWARDED_COUNT = "rewarded_count_";
    private static final String TAG = "MenuActivity";

    /**
     * Created in registerVpnStateReceiver and unregistered in onDestroy; the null check there
     * covers the case where registration was never reached.
     */
    private BroadcastReceiver vpnStateReceiver;
    private Prefs prefs;

    // Entry points used by the shared callback classes
    public static void openMainScreen(MenuActivity activity, View view) {
        activity.openMainScreen(view);
    }

    public static void openPaywall(MenuActivity activity, View view) {
        activity.openPaywall(view);
    }

    public static void openSplitTunnel(MenuActivity activity, View view) {
        activity.openSplitTunnel(view);
    }

    public static void openPaywallFromView(MenuActivity activity, View view) {
        activity.openPaywallFromView(view);
    }

    public static void openPrivacyPolicy(MenuActivity activity, View view) {
        activity.openPrivacyPolicy(view);
    }

    public static void openRatePage(MenuActivity activity, View view) {
        activity.openRatePage(view);
    }

    public static void shareApp(MenuActivity activity, View view) {
        activity.shareApp(view);
    }

    public static void sendSupportEmail(MenuActivity activity, View view) {
        activity.sendSupportEmail(view);
    }

    public static void handleRewardedButtonClick(MenuActivity activity, View view) {
        activity.handleRewardedButtonClick(view);
    }

    /**
     * Builds the screen once from Prefs. Plan text, the premium button and split tunnel routing
     * are fixed at creation, while the rewarded button is refreshed again later. Each view is
     * looked up by name through Res and skipped when the layout lacks it.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "activity_menu"));
        prefs = new Prefs(this);

        // Показываем начало Device ID
        String deviceId = DeviceId.get(this);
        TextView tvDeviceId = findViewById(Res.id(this, "tvDeviceId"));
        if (tvDeviceId != null) {
            // Shows at most the first 8 characters plus an ellipsis; an ID of 5 characters is
            // shown whole, still followed by the ellipsis.
            tvDeviceId.setText(getString(R.string.menu_device_id_prefix) + 
                deviceId.substring(0, Math.min(8, deviceId.length())) + "...");
        }

        // Показываем информацию о тарифе
        TextView tvPlan = findViewById(Res.id(this, "tvPlan"));
        if (tvPlan != null) {
            if (prefs.hasActiveSubscription()) {
                // The stored expiry is passed to java.util.Date, so it is read as epoch
                // milliseconds and formatted in the device default locale and time zone.
                long expiry = prefs.getExpiry();
                java.text.SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat("dd MMM yyyy HH:mm");
                String dateStr = sdf.format(new java.util.Date(expiry));
                tvPlan.setText(String.format(getString(R.string.menu_premium_until), dateStr));
            } else {
                tvPlan.setText(R.string.menu_free_plan);
            }
        }

        // Back closes the menu with a fade, matching the other exits from this screen.
        getOnBackPressedDispatcher().addCallback(this,
                new androidx.activity.OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });

        // Home - возврат на главный экран
        View homeIcon = findViewById(Res.id(this, "home"));
        if (homeIcon != null) {
            homeIcon.setOnClickListener(this::openMainScreen);
        }

        // GetPremium - открыть Paywall
        View btnGetPremium = findViewById(Res.id(this, "btnGetPremium"));
        if (btnGetPremium != null) {
            // Premium users get no paywall entry at all: the button is removed from the layout
            // rather than disabled.
            if (prefs.hasActiveSubscription()) {
                btnGetPremium.setVisibility(View.GONE);
            } else {
                btnGetPremium.setOnClickListener(this::openPaywall);
            }
        }

        // Кнопка "Watch ad" для PREMIUM (по rewarded)
        updateRewardedButton();
        registerVpnStateReceiver();

        // SplitTunnel - разделение туннеля
        View btnSplitTunnel = findViewById(Res.id(this, "btnSplitTunnel"));
        if (btnSplitTunnel != null) {
            // Split tunnel is gated on the subscription at creation time, and free users are
            // routed to the paywall instead. The choice is not rechecked while the menu stays
            // open, though a successful reward finishes this activity anyway.
            if (prefs.hasActiveSubscription()) {
                btnSplitTunnel.setOnClickListener(this::openSplitTunnel);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                btnSplitTunnel.setOnClickListener(this::openPaywallFromView);
            }
        }

        // Privacy Policy
        View btnPrivacy = findViewById(Res.id(this, "imgprivacy"));
        if (btnPrivacy != null) {
            btnPrivacy.setOnClickListener(this::openPrivacyPolicy);
        }

        // Rate app - открыть Play Store
        View btnRate = findViewById(Res.id(this, "imgrate"));
        if (btnRate != null) {
            btnRate.setOnClickListener(this::openRatePage);
        }

        // Share app - поделиться приложением
        View btnShare = findViewById(Res.id(this, "imgshare"));
        if (btnShare != null) {
            btnShare.setOnClickListener(this::shareApp);
        }

        // About/Support
        View btnAbout = findViewById(Res.id(this, "imgabout"));
        if (btnAbout != null) {
            btnAbout.setOnClickListener(this::sendSupportEmail);
        }

        // Предзагрузка rewarded-рекламы для бесплатного тарифа
        if (!prefs.hasActiveSubscription()) {
            AdsManager.preloadRewarded();
        }
    }

    /**
     * Sets visibility on every call, so it can both hide and re-show the button as conditions
     * change. Each check hides the button and returns early. The click listener is attached only
     * when all four pass.
     */
    private void updateRewardedButton() {
        View watchAdButton = findViewById(Res.id(this, "btn_watch_ad_premium"));
        if (watchAdButton == null) return;

        // Скрываем в любой из ситуаций:
        // 1) нет rewarded id
        // 2) уже Premium
        // 3) VPN подключен
        // 4) достигли дневного лимита

        if (!AdsConfig.getInstance(this).hasRewardedId()) {
            watchAdButton.setVisibility(View.GONE);
            return;
        }

        if (prefs.hasActiveSubscription()) {
            watchAdButton.setVisibility(View.GONE);
            return;
        }

        if (WgVpnService.isVpnConnected(this)) {
            watchAdButton.setVisibility(View.GONE);
            return;
        }

        // Reads the same per-day key that incrementTodayRewardedCount writes. After three
        // successes today, the button stays hidden until the local date changes.
        int todayCount = getTodayRewardedCount();
        if (todayCount >= MAX_DAILY_REWARDED) {
            watchAdButton.setVisibility(View.GONE);
            return;
        }

        watchAdButton.setVisibility(View.VISIBLE);
        watchAdButton.setOnClickListener(this::handleRewardedButtonClick);
    }


    // ==================== Обработчики кликов ====================

    private void openMainScreen(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish(); // Закрываем Menu
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openPaywall(View view) {
        Intent intent = new Intent(this, PaywallActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openSplitTunnel(View view) {
        Intent intent = new Intent(this, SplitTunnelActivity.class);
        startActivity(intent);
    }

    private void openPaywallFromView(View view) {
        // То же самое, что openPaywall, но как обработчик
        Intent intent = new Intent(this, PaywallActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openPrivacyPolicy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://vendor.example/privacy.html"));
        startActivity(intent);
    }

    /**
     * Tries the store app URI first. startActivity throws ActivityNotFoundException when nothing
     * handles that scheme, and the catch retries with the web URL for the same package.
     */
    private void openRatePage(View view) {
        String packageName = getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // Если Play Store не установлен, открываем в браузере
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    private void shareApp(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_check_vpn_app));
        // The menu_download_vpn string is expected to take one format argument, filled with this
        // app's package name.
        String shareText = String.format(
                getString(R.string.menu_download_vpn),
                getPackageName()
        );
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share_via)));
    }

    private void sendSupportEmail(View view) {
        // ACTION_SENDTO with a mailto URI limits handlers to email apps. If starting the chooser
        // throws ActivityNotFoundException, a toast is shown instead.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:help@vendor.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_vpn_support_subject));

        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_send_email)));
        } catch (android.content.ActivityNotFoundException e) {
            android.widget.Toast.makeText(this, getString(R.string.menu_no_email_app),
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void handleRewardedButtonClick(View view) {
        showRewardedAdForPremium();
    }

    private void showRewardedAdForPremium() {

        // Atomically claims the flag. If it was already true, another reward attempt is still in
        // progress and this tap only shows a toast.
        if (!isProcessingReward.compareAndSet(false, true)) {
            android.widget.Toast.makeText(
                    this,
                    R.string.menu_processing_wait,
                    android.widget.Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Проверка дневного лимита
        if (getTodayRewardedCount() >= MAX_DAILY_REWARDED) {
            android.widget.Toast.makeText(
                    this,
                    R.string.menu_daily_limit_reached,
                    android.widget.Toast.LENGTH_LONG
            ).show();

            // Releases the flag before returning and refreshes the button, which hides it because
            // the same limit check fails there.
            isProcessingReward.set(false);
            updateRewardedButton();
            return;
        }

        // showRewarded reports at once whether an ad was shown; the callback fires later, when the
        // ad is closed.
        boolean shown = AdsManager.showRewarded(this, new AdsManager.RewardedCallback() {
            @Override
            public void onAdClosed(boolean earned) {
                // On an earned reward the flag stays set until the backend call completes, so taps
                // during the network request are still rejected.
                if (earned) {
                    activateTrialPremium();
                } else {
                    isProcessingReward.set(false);

                    android.widget.Toast.makeText(
                            MenuActivity.this,
                            R.string.menu_watch_full_ad,
                            android.widget.Toast.LENGTH_SHORT
                    ).show();
                }

                // Обновляем состояние кнопки ПОСЛЕ показа
                updateRewardedButton();
            }
        });

        if (!shown) {
            // Реклама не показана ⇒ показываем ошибку
            isProcessingReward.set(false);

            android.widget.Toast.makeText(
                    this,
                    R.string.menu_ad_not_ready,
                    android.widget.Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void activateTrialPremium() {
        // A new service is created from ApiClient.get() on each call. The request carries only the
        // device ID, and the result arrives asynchronously in the callbacks below.
        ApiService apiService = ApiClient.get().create(ApiService.class);

        // Всегда получаем deviceId из DeviceId для консистентности
        String deviceId = DeviceId.get(this);

        TrialPremiumRequest request = new TrialPremiumRequest(deviceId);

        apiService.setTrialPremium(request).enqueue(new Callback<TrialPremiumResponse>() {
            @Override
            public void onResponse(Call<TrialPremiumResponse> call, Response<TrialPremiumResponse> response) {
                // Cleared first, so every outcome below, including an error toast, leaves the flow
                // ready for another attempt.
                isProcessingReward.set(false);

                // Success needs a 2xx status, a parsed body and ok set to true; anything else
                // falls to the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().ok) {
                    // Сохраняем статус Premium локально
                    prefs.setPremium(true);
                    // premiumUntil becomes the expiry that onCreate formats as a date the next
                    // time the menu opens.
                    prefs.setExpiry(response.body().premiumUntil);

                    // Увеличиваем счетчик показанных реклам за день
                    incrementTodayRewardedCount();
                    // The counter grows only after the backend confirms, so watched ads that were
                    // not honored do not use up the daily limit. Example: the first success today
                    // moves the count from 0 to 1, giving remaining 3 - 1 = 2.
                    int remaining = MAX_DAILY_REWARDED
                            - getTodayRewardedCount();

                    android.widget.Toast.makeText(
                            MenuActivity.this,
                            String.format(
                                    getString(R.string.menu_premium_activated),
                                    remaining
                            ),
                            android.widget.Toast.LENGTH_LONG
                    ).show();

                    // Возвращаемся на главный экран
                    Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                    // CLEAR_TOP reuses an existing MainActivity in the task and drops activities
                    // above it, and this menu finishes as well.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    String msg;

                    // Branch order matters. A 429 wins over everything. A backend message comes
                    // next, which with Retrofit only happens on a 2xx status, since body() is null
                    // for error statuses. Any other HTTP error shows its code. Then comes a 2xx
                    // with no body, and last a 2xx body with ok false and no message.
                    if (response.code() == 429) {
                        // Rate limit
                        msg = getString(R.string.menu_rate_limit_error);
                    } else if (response.body() != null
                            && response.body().message != null
                            && !response.body().message.isEmpty()) {
                        // Backend явно прислал причину
                        msg = String.format(
                                getString(R.string.menu_backend_error),
                                response.body().message
                        );
                    } else if (!response.isSuccessful()) {
                        // Любая HTTP-ошибка (4xx / 5xx / gateway)
                        msg = String.format(
                                getString(R.string.menu_server_error),
                                response.code()
                        );
                    } else if (response.body() == null) {
                        // HTTP 200, но тело пустое
                        msg = getString(R.string.menu_empty_response);
                    } else {
                        // Самый последний fallback — если всё ещё не попали в прошлые ветки
                        msg = getString(R.string.menu_activation_failed);
                    }

                    android.widget.Toast.makeText(
                            MenuActivity.this,
                            msg,
                            android.widget.Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<TrialPremiumResponse> call, Throwable t) {
                // Transport failures, such as no connection, land here. The flag is released and
                // the daily counter is not touched.
                isProcessingReward.set(false);

                android.widget.Toast.makeText(
                        MenuActivity.this,
                        R.string.menu_network_error,
                        android.widget.Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * The US locale keeps the digits and pattern fixed, but the date itself is the device's local
     * date. A missing key reads as 0 on a new day.
     */
    private int getTodayRewardedCount() {
        // Счетчик хранится отдельно для каждого дня
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
                .format(new java.util.Date());

        SharedPreferences prefs = getSharedPreferences(PREFS_REWARDED, MODE_PRIVATE);

        // по умолчанию 0, если ключа еще нет
        return prefs.getInt(KEY_REWARDED_COUNT + today, 0);
    }

    /**
     * Read-modify-write on the per-day key. The synchronized lock only covers concurrent calls on
     * this instance. apply writes to disk in the background but updates the in-memory value at
     * once, so the read right after it sees the new count.
     */
    private synchronized void incrementTodayRewardedCount() {
        // Используем локальную дату устройства
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
                .format(new java.util.Date());
        SharedPreferences prefs = getSharedPreferences(PREFS_REWARDED, MODE_PRIVATE);

        // Читаем текущее значение
        int currentCount = prefs.getInt(KEY_REWARDED_COUNT + today, 0);

        // Сохраняем обновленное значение
        prefs.edit()
                .putInt(KEY_REWARDED_COUNT + today, currentCount + 1)
                .apply();
    }

    /**
     * Uses LocalBroadcastManager, so only in-process broadcasts with this action reach it. Each
     * one reruns updateRewardedButton to hide or show the watch-ad button.
     */
    private void registerVpnStateReceiver() {
        vpnStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Обновляем видимость кнопки при каждом изменении состояния VPN
                updateRewardedButton();
            }
        };

        IntentFilter filter = new IntentFilter("com.myvpn.app.VPN_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Errors from unregistering are swallowed, so teardown continues either way.
        if (vpnStateReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver);
            } catch (Exception e) {
                // Receiver уже не зарегистрирован
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks on every return to the foreground, which covers a subscription bought in
        // PaywallActivity and a date change since the last check.
        updateRewardedButton();
    }

}

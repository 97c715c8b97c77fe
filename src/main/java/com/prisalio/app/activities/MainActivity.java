/*
 * Runs the main screen of a WireGuard VPN client. It picks a server in one of three ways: the
 * backend's auto-selection, the server saved in Prefs for a running tunnel, or the extras returned
 * by ServerActivity. To connect, it registers the device's public key with the backend and starts
 * WgVpnService with a wg-quick config. Connection state lives in isConnected and isConnecting; it
 * changes through a local broadcast receiver, through WgVpnService.isVpnConnected checks and
 * through failure paths, and updateUI, the banner and the select-server button are refreshed after
 * such changes. Main-looper handlers hold delayed work (duration ticks, disconnect verification,
 * premium expiry, special offer), and onDestroy cancels those still pending. Premium status
 * fetched from the backend into Prefs gates connecting, ads, the premium button and special
 * offers.
 */
package com.prisalio.app.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apkmanager.dialog.abror;
import com.prisalio.app.R;
import com.prisalio.app.ads.AdsManager;
import com.prisalio.app.model.AutoSelectResponse;
import com.prisalio.app.model.DeviceResponse;
import com.prisalio.app.model.EnsureDeviceRequest;
import com.prisalio.app.model.PaywallConfig;
import com.prisalio.app.model.ServerItem;
import com.prisalio.app.model.ServersResponse;
import com.prisalio.app.model.SettingsResponse;
import com.prisalio.app.model.WgRegisterRequest;
import com.prisalio.app.model.WgRegisterResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.AnimationManager;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.PingUtils;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.vpn.WgConfig;
import com.prisalio.app.vpn.WgVpnService;
import com.wireguard.crypto.KeyPair;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * These request codes are matched in onActivityResult (VPN consent, server picker) and in
     * onRequestPermissionsResult (notifications), so each one only has to differ from the other
     * two.
     */
    private static final int VPN_REQUEST_CODE = 1010;
    private static final int SERVER_SELECT_CODE = 1011;
    private static final int NOTIFICATION_PERMISSION_CODE = 1012;
    private static final String TAG = "MainActivity";
    
    /**
     * isConnected and isConnecting together give three UI states. The failure paths, the
     * "disconnected" broadcast, verifyDisconnected and resetDisconnectedState clear both flags.
     * Success paths only set isConnecting, and the "connected" broadcast turns it into
     * isConnected.
     */
    private boolean isConnected = false;
    private boolean isConnecting = false;
    /**
     * True only after ServerActivity returns a server. While disconnected, updateServerUI then
     * shows that server's name instead of the generic fastest-server label. autoSelectServer,
     * selectFallbackFreeServer and loadServerInfo all reset it to false.
     */
    private boolean isManualSelection = false; 
    private BroadcastReceiver vpnStateReceiver;
    private Prefs prefs;
    private View btnConnect;
    private ServerItem selectedServer;
    private View btnSelectServer;
    /**
     * Lets registerVpnStateReceiver skip a second registration and lets unregisterVpnStateReceiver
     * skip a receiver that was never registered.
     */
    private boolean isReceiverRegistered = false;
    private TextView tvStatus;
    private TextView tvSelectedServer;
    private TextView tvConnectButtonText;

    private com.google.android.gms.ads.AdView bannerAdView;
    private android.view.ViewGroup bannerContainer;

    private android.view.View statusIndicator;

    private android.view.View connectionInfoContainer;

    private android.view.View btnConnectIcon;

    private AnimationManager animationManager;

    private TextView tvPing;
    private TextView tvDuration;

    private Handler durationHandler;
    private Runnable durationRunnable;

    private View btnConnectCard;

    private View btnPremium;
    private boolean hasLoadedServerOnce = false;
    
    /**
     * -1 means not yet computed. updatePing fills it once and then reuses it, and updateServerUI
     * and the server-picker result reset it so a new server gets a new value.
     */
    private int cachedPing = -1; // Cache the ping value

    /**
     * Created lazily by the first disconnectVpn call. The last runnable posted on it is removed in
     * onDestroy so it cannot fire after the activity is gone.
     */
    private Handler disconnectHandler;
    private Runnable disconnectCheckRunnable;
    
    /**
     * Holds a single one-shot runnable posted for the moment the stored subscription expiry is
     * reached; see startPremiumExpiryChecker.
     */
    private Handler premiumExpiryHandler;
    private Runnable premiumExpiryCheckRunnable;
    
    private View toggleConnectContainer;
    private View toggleTrack;
    private View btnToggleConnect;
    private TextView tvToggleStatus;
    
    /**
     * A non-null handler means an offer is already scheduled. scheduleSpecialOffer checks it
     * together with specialOfferShown, so at most one offer is scheduled per activity instance.
     */
    private Handler specialOfferHandler;
    private Runnable specialOfferRunnable;
    private boolean specialOfferShown = false;

    // Entry points used by the shared callback classes
    public static void openServerActivity(MainActivity activity) {
        // Each forwarder passes its arguments unchanged to the private method on the given
        // activity, so helper listener and runnable classes can reach private behaviour without it
        // being made public.
        activity.openServerActivity();
    }

    public static void openMenuFromMenuButton(MainActivity activity) {
        activity.openMenuFromMenuButton();
    }

    public static void openGamesCategory(MainActivity activity) {
        activity.openGamesCategory();
    }

    public static void onConnectButtonClick(MainActivity activity) {
        activity.onConnectButtonClick();
    }

    public static void openSocialCategory(MainActivity activity) {
        activity.openSocialCategory();
    }

    public static void resetDisconnectedState(MainActivity activity) {
        activity.resetDisconnectedState();
    }

    public static void openMenuActivity(MainActivity activity) {
        activity.openMenuActivity();
    }

    public static void finishDisconnect(MainActivity activity) {
        // The forwarder's name differs from its target: it runs verifyDisconnected, which only
        // resets the state when the service really reports no tunnel.
        activity.verifyDisconnected();
    }

    public static void showSpecialOfferIfPending(MainActivity activity) {
        activity.showSpecialOfferIfPending();
    }

    public static void openMusicCategory(MainActivity activity) {
        activity.openMusicCategory();
    }

    public static void tickDuration(MainActivity activity) {
        activity.tickDuration();
    }

    public static void refreshConnectionViews(MainActivity activity) {
        activity.refreshConnectionViews();
    }

    public static void openStreamingCategory(MainActivity activity) {
        activity.openStreamingCategory();
    }

    public static void openPaywall(MainActivity activity) {
        activity.openPaywall();
    }

    public static void checkPremiumFromBackend(MainActivity activity) {
        // Reruns the backend device check, which refreshes the premium flag and expiry in Prefs
        // and then applies checkPremiumExpiry.
        activity.recheckPremiumStatus();
    }

    public static void openSportsCategory(MainActivity activity) {
        activity.openSportsCategory();
    }

    public static void openBrowsersCategory(MainActivity activity) {
        activity.openBrowsersCategory();
    }

    public static void animateStreamingCardClick(MainActivity activity, View view) {
        activity.animateStreamingCardClick(view);
    }

    public static void animateSocialCardClick(MainActivity activity, View view) {
        activity.animateSocialCardClick(view);
    }

    public static void animateBrowsersCardClick(MainActivity activity, View view) {
        activity.animateBrowsersCardClick(view);
    }

    public static void animateSportsCardClick(MainActivity activity, View view) {
        activity.animateSportsCardClick(view);
    }

    public static void animateMusicCardClick(MainActivity activity, View view) {
        activity.animateMusicCardClick(view);
    }

    public static void animateGamesCardClick(MainActivity activity, View view) {
        activity.animateGamesCardClick(view);
    }

    public static void onConnectCardButtonAnimated(MainActivity activity, View view) {
        activity.onConnectCardButtonAnimated(view);
    }

    public static void onSelectServerClick(MainActivity activity, View view) {
        activity.onSelectServerClick(view);
    }

    public static void animateBuyPremiumClick(MainActivity activity, View view) {
        activity.animateBuyPremiumClick(view);
    }

    public static void openLocationActivity(MainActivity activity, View view) {
        activity.openLocationActivity(view);
    }

    public static void onVpnPermissionGranted(MainActivity activity, DialogInterface dialog, int which) {
        // The (dialog, which) pair matches DialogInterface.OnClickListener.onClick, so
        // MainDialogClickListener can pass its callback arguments straight through.
        activity.onVpnPermissionGranted(dialog, which);
    }

    public static void onVpnPermissionDenied(MainActivity activity, DialogInterface dialog, int which) {
        activity.onVpnPermissionDenied(dialog, which);
    }

    public static void animateDrawerClick(MainActivity activity, View item, View clicked) {
        activity.animateDrawerClick(item, clicked);
    }

    public static void animateMenuClick(MainActivity activity, View item, View clicked) {
        activity.animateMenuClick(item, clicked);
    }

    private void animateBuyPremiumClick(View view) {
        // Animates btnPremium rather than the view argument, and gives AnimationManager a
        // MainRunnable with code 13 to run with the click animation.
        animationManager.animateConnectButtonClick(btnPremium, new MainRunnable(this, 13));
    }

    private void animateBrowsersCardClick(View view) {
        animationManager.animateConnectButtonClick(view, new MainRunnable(this, 16));
    }

    /**
     * The toggle starts transparent at 80% scale and grows to full size over 600 ms. The overshoot
     * tension of 1.2 makes it briefly pass 1.0 before settling.
     */
    private void animateEntrance() {
        if (toggleConnectContainer != null) {
            toggleConnectContainer.setAlpha(0f);
            toggleConnectContainer.setScaleX(0.8f);
            toggleConnectContainer.setScaleY(0.8f);
            toggleConnectContainer.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(600)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(1.2f))
                    .start();
        }
        if (btnSelectServer != null) {
            animationManager.animateSelectServerButtonEntrance(btnSelectServer);
        }
        // The premium badge is only animated when there is no active subscription, because
        // initViews hides that button for subscribers.
        if (btnPremium != null && !prefs.hasActiveSubscription()) {
            animationManager.animatePremiumBadgeEntrance(btnPremium);
        }
    }

    private void animateGamesCardClick(View view) {
        animationManager.animateConnectButtonClick(view, new MainRunnable(this, 2));
    }

    private void animateMusicCardClick(View view) {
        animationManager.animateConnectButtonClick(view, new MainRunnable(this, 9));
    }

    private void animateSocialCardClick(View view) {
        animationManager.animateConnectButtonClick(view, new MainRunnable(this, 4));
    }

    private void animateSportsCardClick(View view) {
        animationManager.animateConnectButtonClick(view, new MainRunnable(this, 15));
    }

    private void animateStreamingCardClick(View view) {
        animationManager.animateConnectButtonClick(view, new MainRunnable(this, 12));
    }

    /**
     * Asks the backend to pick a server for this device id. A network failure, a non-2xx status,
     * an empty body, a null server, or a premium server for a user without a subscription all fall
     * back to selectFallbackFreeServer. Only an accepted server becomes selectedServer, and it is
     * shown as an automatic choice.
     */
    private void autoSelectServer() {
        ApiService api = ApiClient.get().create(ApiService.class);
        api.autoSelectServer(DeviceId.get(this)).enqueue(new Callback<AutoSelectResponse>() {
            @Override
            public void onFailure(Call<AutoSelectResponse> call, Throwable t) {
                selectFallbackFreeServer();
            }

            @Override
            public void onResponse(Call<AutoSelectResponse> call, Response<AutoSelectResponse> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    // Drain the error body before falling back
                    if (response.errorBody() != null) {
                        try {
                            // string() reads and closes the error body. Its content and any
                            // exception are ignored because the fallback runs either way.
                            response.errorBody().string();
                        } catch (Exception e) {
                        }
                    }
                    selectFallbackFreeServer();
                    return;
                }

                AutoSelectResponse autoSelectResponse = response.body();
                if (autoSelectResponse.server == null) {
                    selectFallbackFreeServer();
                    return;
                }

                ServerItem server = autoSelectResponse.server;
                // A premium server is accepted only with an active subscription. Otherwise the
                // user would be shown a server that connectToServer would block behind the
                // paywall.
                if (server.isPremium && !prefs.hasActiveSubscription()) {
                    selectFallbackFreeServer();
                    return;
                }

                selectedServer = server;
                isManualSelection = false;
                updateServerUI();
            }
        });
    }

    /**
     * Does nothing for premium users or within one hour of the last showing. A stored time of 0
     * means the offer was never shown, so the cooldown check applies only when the value is
     * positive. For example, if the offer was shown 30 minutes ago, 1,800,000 ms is less than
     * 3,600,000 ms, so the method returns before any network call.
     */
    private void checkAndShowSpecialOffer() {
        if (prefs.isPremium()) {
            return;
        }

        long lastShown = prefs.getSpecialOfferLastShown();
        // 60 * 60 * 1000 = 3,600,000 ms, which fits in int arithmetic before it is widened to
        // long.
        long oneHourInMillis = 60 * 60 * 1000;
        long timeSinceLastShown = System.currentTimeMillis() - lastShown;

        if (lastShown > 0 && timeSinceLastShown < oneHourInMillis) {
            return;
        }

        ApiService api = ApiClient.get().create(ApiService.class);
        api.getSettings().enqueue(new Callback<SettingsResponse>() {
            // A failed settings request is ignored, so no offer is scheduled for this activity
            // instance.
            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SettingsResponse settings = response.body();
                    // The server decides both whether the offer runs and the delay in seconds. A
                    // missing paywallConfig means no offer.
                    if (settings.paywallConfig != null && settings.paywallConfig.specialOfferEnabled) {
                        PaywallConfig config = settings.paywallConfig;
                        scheduleSpecialOffer(config.specialOfferShowAfterSeconds);
                    }
                }
            }
        });
    }

    /**
     * Does nothing while a subscription is active. Once it has lapsed, it disconnects only if the
     * flag or the service reports a tunnel, posts MainRunnable code 5 after 500 ms, and shows the
     * expiry toast. With no tunnel running nothing happens, not even the toast.
     */
    private void checkPremiumExpiry() {
        if (prefs.hasActiveSubscription()) {
            return;
        }

        // Premium expired - disconnect VPN
        if (isConnected || WgVpnService.isVpnConnected(this)) {
            disconnectVpn();
            // Reset the UI after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new MainRunnable(this, 5), 500);
            
            Toast.makeText(this, R.string.premium_subscription_expired, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls ensureDevice and, on success, writes the premium flag and expiry into Prefs before
     * checkPremiumExpiry reads them. On a network failure the expiry check runs against the values
     * already stored. A non-success or empty response returns without any check.
     */
    private void checkPremiumStatusFromBackend() {
        ApiService api = ApiClient.get().create(ApiService.class);
        String deviceId = DeviceId.get(this);

        api.ensureDevice(new EnsureDeviceRequest(deviceId, "1.0.8")).enqueue(new Callback<DeviceResponse>() {
            @Override
            public void onFailure(Call<DeviceResponse> call, Throwable t) {
                checkPremiumExpiry();
            }

            @Override
            public void onResponse(Call<DeviceResponse> call, Response<DeviceResponse> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().device == null) {
                    return;
                }

                DeviceResponse.Device device = response.body().device;
                prefs.setPremium(device.premium);

                // Expiry precedence: a positive numeric subscriptionExpiry is used first, then
                // premiumUntil parsed as an ISO timestamp, and otherwise 0, meaning no expiry.
                // parseIsoDate already returns 0 on bad input, so the catch is a second guard.
                if (device.subscriptionExpiry != null && device.subscriptionExpiry > 0) {
                    prefs.setExpiry(device.subscriptionExpiry);
                } else if (device.premiumUntil != null && !device.premiumUntil.isEmpty()) {
                    try {
                        long expiryTime = parseIsoDate(device.premiumUntil);
                        prefs.setExpiry(expiryTime);
                    } catch (Exception e) {
                        prefs.setExpiry(0);
                    }
                } else {
                    prefs.setExpiry(0);
                }

                checkPremiumExpiry();
            }
        });
    }

    /**
     * Reads the tunnel state from WgVpnService rather than trusting the field, so the UI matches
     * the service on create and on every resume. The banner and the select-server button are
     * refreshed from the new value.
     */
    private void checkVpnState() {
        // Check actual VPN state from WgVpnService
        isConnected = WgVpnService.isVpnConnected(this);
        updateUI();
        updateBannerVisibility();
        updateSelectServerButton();
    }

    /**
     * The subscription gate comes first: without an active subscription the paywall opens and the
     * system VPN consent is never requested. VpnService.prepare returns a non-null Intent when the
     * user still has to approve this app as a VPN. The connecting state is shown before launching
     * it, and the result comes back in onActivityResult.
     */
    private void connectToServer() {
        // Check subscription status using hasActiveSubscription()
        if (!prefs.hasActiveSubscription()) {
            openPaywall();
            return;
        }
        
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            // Android requires confirmation
            isConnecting = true;
            animationManager.startConnectingState(btnConnectIcon); // Start visual update
            updateUI();
            updateSelectServerButton();
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
        } else {
            // Permission already granted, connect immediately
            doRegisterAndConnect();
        }
    }

    /**
     * Only asks the service to disconnect and does not clear any flags itself. The "disconnected"
     * broadcast or the runnable posted for 3 seconds later does that. Each call stores a new
     * runnable in disconnectCheckRunnable.
     */
    private void disconnectVpn() {
        // Send disconnect action to VPN service
        Intent intent = new Intent(this, WgVpnService.class);
        intent.setAction("com.myvpn.app.ACTION_DISCONNECT");
        startService(intent);
        
        // Schedule a check to revert UI if broadcast is missed
        if (disconnectHandler == null) {
            disconnectHandler = new Handler(Looper.getMainLooper());
        }
        disconnectCheckRunnable = new MainRunnable(this, 7); // Check after 3 seconds
        disconnectHandler.postDelayed(disconnectCheckRunnable, 3000);
    }

    private void verifyDisconnected() {
        // Skipped when the activity is finishing or destroyed, and when the service still reports
        // a tunnel, so a slow disconnect leaves the connected UI in place. Otherwise it clears the
        // same Prefs entries as the receiver's "disconnected" branch.
        if (!isFinishing() && !isDestroyed() && !WgVpnService.isVpnConnected(this)) {
            isConnected = false;
            isConnecting = false;
            prefs.clearConnectionStartTime();
            prefs.clearConnectedServer();
            animationManager.stopConnectingState();
            updateUI();
            updateBannerVisibility();
            updateSelectServerButton();
            AdsManager.preloadInterstitial();
        }
    }

    /**
     * Precondition: selectedServer must be set, otherwise a toast is shown and nothing starts. The
     * connecting UI is shown before the key handling and the registration request, and every
     * failure branch below has to undo it.
     */
    private void doRegisterAndConnect() {
        if (selectedServer == null) {
            Toast.makeText(this, R.string.main_no_server_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        isConnecting = true;
        animationManager.startConnectingState(btnConnectIcon); // Start processing animation
        updateUI();
        updateSelectServerButton();

        // The WireGuard key pair is kept in a private SharedPreferences file and reused, so the
        // backend sees the same public key across connections. Only the public key is sent; the
        // private key goes only into the local config.
        SharedPreferences sp = getSharedPreferences("wireguard_keys", MODE_PRIVATE);
        String pkB64 = sp.getString("private_key", null);
        String pubB64 = sp.getString("public_key", null);

        // If either half is missing, both are regenerated and saved together, which keeps the
        // stored pair matched.
        if (pkB64 == null || pubB64 == null) {
            KeyPair kp = new KeyPair();
            pkB64 = kp.getPrivateKey().toBase64();
            pubB64 = kp.getPublicKey().toBase64();
            sp.edit().putString("private_key", pkB64).putString("public_key", pubB64).apply();
        }

        ApiService apiService = ApiClient.get().create(ApiService.class);
        WgRegisterRequest req = new WgRegisterRequest();
        req.serverId = selectedServer.id;
        req.deviceId = DeviceId.get(this);
        req.clientPublicKey = pubB64;

        // The anonymous callback can only capture effectively final locals, hence this copy of the
        // private key.
        final String finalPrivateKey = pkB64;
        apiService.wgRegister(req).enqueue(new Callback<WgRegisterResponse>() {
            @Override
            public void onFailure(Call<WgRegisterResponse> call, Throwable t) {
                animationManager.stopConnectingState();
                isConnecting = false;
                updateUI();
                updateSelectServerButton();
                
                String errorMsg = t.getMessage() != null ? t.getMessage() : getString(R.string.error_network);
                Toast.makeText(MainActivity.this, 
                    String.format(getString(R.string.main_registration_error), errorMsg), 
                    Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<WgRegisterResponse> call, Response<WgRegisterResponse> response) {
                // An HTTP error or empty body resets the connecting state without a toast, unlike
                // onFailure, which reports the exception message.
                if (!response.isSuccessful() || response.body() == null) {
                    animationManager.stopConnectingState();
                    isConnecting = false;
                    updateUI();
                    updateSelectServerButton();
                    return;
                }

                WgRegisterResponse resp = response.body();
                
                // Validate and normalize address
                String address = resp.getAddress();
                String clientAddress;
                if (address == null || address.trim().isEmpty()) {
                    clientAddress = "10.8.0.2/32";
                } else {
                    clientAddress = address.trim();
                    // Ensure address has /32 if it doesn't have CIDR notation
                    if (!clientAddress.contains("/")) {
                        clientAddress = clientAddress + "/32";
                    }
                }
                
                // Validate and normalize DNS
                String dns = resp.getDns();
                final String clientDns;
                // A blank or missing DNS value falls back to a single default resolver. A
                // non-empty value is only trimmed and passed on as it is.
                if (dns == null || dns.trim().isEmpty()) {
                    clientDns = "1.1.1.1";
                } else {
                    clientDns = dns.trim();
                }
                
                // Validate and normalize endpoint
                String endpoint = resp.getEndpoint();
                // Endpoint chain: the registration response first, then the selected server's
                // stored endpoint, then the server host with 51820, the usual WireGuard port.
                if (endpoint == null || endpoint.trim().isEmpty()) {
                    endpoint = selectedServer.endpoint;
                }
                if (endpoint == null || endpoint.trim().isEmpty()) {
                    endpoint = selectedServer.host + ":51820";
                }
                
                // The MTU is passed through exactly as getMtu returns it; no range check happens
                // here.
                int mtu = resp.getMtu();

                WgConfig cfg = new WgConfig();
                cfg.interfacePrivateKey = finalPrivateKey;
                cfg.interfaceAddress = clientAddress;
                cfg.dns = clientDns;
                // The peer key comes from selectedServer, not from the registration response. That
                // is why a restored server needs fetchServerDetailsForConnected, and a picked
                // server needs the server_public_key extra.
                cfg.peerPublicKey = selectedServer.publicKey;
                cfg.endpoint = endpoint;
                cfg.mtu = mtu;

                String name = sanitizeTunnelName(selectedServer.name);

                // Saved before the service starts, so loadServerInfo can rebuild the selection if
                // the activity is recreated while the tunnel runs. The disconnect paths clear it.
                prefs.setConnectedServer(selectedServer.id, selectedServer.name, selectedServer.country);

                try {
                    Intent intent = new Intent(MainActivity.this, WgVpnService.class);
                    intent.setAction("com.myvpn.app.ACTION_CONNECT");
                    intent.putExtra("config", cfg.toWgQuick());
                    intent.putExtra("tunnel_name", name);
                    
                    // From Android 8, startForegroundService is required to start a service that
                    // has to run in the foreground; the started service must then call
                    // startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } catch (SecurityException e) {
                    animationManager.stopConnectingState();
                    isConnecting = false;
                    updateUI();
                    updateSelectServerButton();
                    
                    Toast.makeText(MainActivity.this, 
                        R.string.error_vpn_permission, 
                        Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    animationManager.stopConnectingState();
                    isConnecting = false;
                    updateUI();
                    updateSelectServerButton();
                    
                    String errorMsg = e.getMessage() != null ? e.getMessage() : getString(R.string.error_unknown);
                    Toast.makeText(MainActivity.this, 
                        String.format(getString(R.string.main_connection_failed), errorMsg), 
                        Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A server restored from Prefs has only id, name and country. This fills in host, public key,
     * endpoint and premium flag from the first entry in the full list whose id matches the current
     * selectedServer. Failures and a missing match leave it unchanged.
     */
    private void fetchServerDetailsForConnected() {
        if (selectedServer == null || selectedServer.id == null) {
            return;
        }
        
        ApiService apiService = ApiClient.get().create(ApiService.class);
        apiService.getServers(DeviceId.get(this)).enqueue(new Callback<ServersResponse>() {
            @Override
            public void onFailure(Call<ServersResponse> call, Throwable t) {
            }
            
            @Override
            public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().servers == null) {
                    return;
                }
                
                for (ServerItem server : response.body().servers) {
                    if (server.id != null && server.id.equals(selectedServer.id)) {
                        selectedServer.host = server.host;
                        selectedServer.publicKey = server.publicKey;
                        selectedServer.endpoint = server.endpoint;
                        selectedServer.isPremium = server.isPremium;
                        updateServerUI();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Hours are not wrapped. For example, 3,725,000 ms gives 1 h, 2 min and 5 s, so "01:02:05".
     * 65,000 ms gives "00:01:05".
     */
    private String formatDuration(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = millis / (1000 * 60 * 60);
        
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(java.util.Locale.US, "00:%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Builds a flag from two Regional Indicator Symbols: each letter A–Z maps to U+1F1E6 plus its
     * offset from 'A'. For "DE", 'D' (0x44) gives 0x1F1E9 and 'E' gives 0x1F1EA, and the pair
     * renders as the flag. These code points lie above U+FFFF, so toChars returns surrogate pairs.
     */
    private String getFlagEmoji(String countryCode) {
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return "\u00f0\u0178\u0152\u008d"; // Fallback for missing code
        }
        String upper = countryCode.trim().toUpperCase();
        // The regex limits the input to exactly two ASCII letters, so both results stay inside the
        // 26 regional-indicator code points.
        if (upper.length() != 2 || !upper.matches("[A-Z]{2}")) {
            return "\u00f0\u0178\u0152\u008d"; // Fallback for invalid format
        }
        try {
            int first = Character.codePointAt(upper, 0) - 0x41 + 0x1F1E6;
            int second = Character.codePointAt(upper, 1) - 0x41 + 0x1F1E6;
            return new String(Character.toChars(first)) + new String(Character.toChars(second));
        } catch (Exception e) {
            return "\u00f0\u0178\u0152\u008d"; // Fallback on error
        }
    }

    /**
     * Looks the name up, case-insensitively and trimmed, in a fixed table of 20 English country
     * names. Unknown names return null, and getFlagEmoji turns null into its fallback glyph. A
     * country already stored as a code, such as "DE", becomes "de", which is not a key, so it also
     * gets the fallback.
     */
    private String guessCountryCode(String countryName) {
        if (countryName == null || countryName.trim().isEmpty()) {
            return null;
        }
        java.util.Map<String, String> countryMap = new java.util.HashMap<>();
        countryMap.put("united states", "US");
        countryMap.put("united kingdom", "GB");
        countryMap.put("germany", "DE");
        countryMap.put("france", "FR");
        countryMap.put("netherlands", "NL");
        countryMap.put("canada", "CA");
        countryMap.put("australia", "AU");
        countryMap.put("japan", "JP");
        countryMap.put("singapore", "SG");
        countryMap.put("turkey", "TR");
        countryMap.put("finland", "FI");
        countryMap.put("spain", "ES");
        countryMap.put("italy", "IT");
        countryMap.put("poland", "PL");
        countryMap.put("sweden", "SE");
        countryMap.put("norway", "NO");
        countryMap.put("denmark", "DK");
        countryMap.put("india", "IN");
        countryMap.put("brazil", "BR");
        countryMap.put("mexico", "MX");
        
        try {
            return countryMap.get(countryName.toLowerCase().trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The banner is created only if its container exists in the layout, and updateBannerVisibility
     * then hides it at once if a tunnel is up. The interstitial preload runs here whatever the
     * subscription state.
     */
    private void initAds() {
        // Initialize banner ad
        if (bannerContainer != null) {
            bannerAdView = AdsManager.createBanner(this, bannerContainer);
            updateBannerVisibility();
        }
        
        AdsManager.preloadInterstitial();
    }

    /**
     * View ids are resolved by name through Res.id. prefs is also created here, so onCreate must
     * call initViews before anything that reads prefs.
     */
    private void initViews() {
        tvStatus = findViewById(Res.id(this, "tvStatus"));
        tvSelectedServer = findViewById(Res.id(this, "selected_server"));
        tvConnectButtonText = findViewById(Res.id(this, "btnConnectText"));
        btnConnect = findViewById(Res.id(this, "btnConnect"));
        btnConnectCard = findViewById(Res.id(this, "btnConnectCard"));
        btnConnectIcon = findViewById(Res.id(this, "btnConnectIcon"));
        btnSelectServer = findViewById(Res.id(this, "btnSelectServer"));
        bannerContainer = findViewById(Res.id(this, "banner_container"));
        statusIndicator = findViewById(Res.id(this, "statusIndicator"));
        connectionInfoContainer = findViewById(Res.id(this, "connection_info_container"));
        tvPing = findViewById(Res.id(this, "tvPing"));
        tvDuration = findViewById(Res.id(this, "tvDuration"));
        btnPremium = findViewById(Res.id(this, "btnPremium"));
        toggleConnectContainer = findViewById(Res.id(this, "toggleConnectContainer"));
        toggleTrack = findViewById(Res.id(this, "toggleTrack"));
        btnToggleConnect = findViewById(Res.id(this, "btnToggleConnect"));
        tvToggleStatus = findViewById(Res.id(this, "tvToggleStatus"));
        
        btnConnect = findViewById(Res.id(this, "btnConnect"));
        // btnConnectCard is overwritten with the toggle button, so onConnectCardButtonAnimated
        // animates the toggle, not the view with id btnConnectCard.
        btnConnectCard = btnToggleConnect;
        btnConnectIcon = findViewById(Res.id(this, "btnConnectIcon"));
        
        prefs = new Prefs(this);
        
        // Both views are required. If either is missing the activity finishes, and this method
        // returns before attaching any listeners or category cards.
        if (btnConnect == null || btnSelectServer == null) {
            finish();
            return;
        }
        
        // MainViewClickListener codes 6–9 are used here, and setupCategoryCards uses 0–5 on the
        // same listener class, so each code should keep its single meaning.
        btnConnect.setOnClickListener(new MainViewClickListener(this, 6));
        btnSelectServer.setOnClickListener(new MainViewClickListener(this, 7));
        
        // Premium button click - navigate to PaywallActivity
        if (btnPremium != null) {
            // Subscribers get the premium button hidden and no click listener attached at all.
            if (prefs.hasActiveSubscription()) {
                btnPremium.setVisibility(View.GONE);
            } else {
                btnPremium.setOnClickListener(new MainViewClickListener(this, 8));
            }
        }
        
        View btnLocation = findViewById(Res.id(this, "btn_location"));
        if (btnLocation != null) {
            btnLocation.setOnClickListener(new MainViewClickListener(this, 9));
        }
        
        View btnDrawer = findViewById(Res.id(this, "btn_drawer"));
        if (btnDrawer != null) {
            // Drawer and menu use ActivityItemClickListener codes 0 and 1, and it also receives
            // the button itself.
            btnDrawer.setOnClickListener(new ActivityItemClickListener(this, btnDrawer, 0));
        }
        
        View btnMenu = findViewById(Res.id(this, "btnMenu"));
        if (btnMenu != null) {
            btnMenu.setOnClickListener(new ActivityItemClickListener(this, btnMenu, 1));
        }
        
        updateUI();
        
        setupCategoryCards();
    }

    private void animateDrawerClick(View btn, View clicked) {
        animationManager.animateConnectButtonClick(btn, new MainRunnable(this, 6));
    }

    /**
     * When connected, this disconnects. Otherwise it needs a selected server. While a connection
     * is still in progress (isConnecting without isConnected), a tap runs connectToServer again.
     */
    private void onConnectButtonClick() {
        if (isConnected) {
            disconnectVpn();
        } else if (selectedServer != null) {
            connectToServer();
        } else {
            Toast.makeText(this, R.string.main_select_server_first, Toast.LENGTH_SHORT).show();
        }
    }

    private void onConnectCardButtonAnimated(View btn) {
        animationManager.animateConnectButtonClick(btnConnectCard, new MainRunnable(this, 3));
    }

    private void animateMenuClick(View btn, View clicked) {
        animationManager.animateConnectButtonClick(btn, new MainRunnable(this, 1));
    }

    private void onSelectServerClick(View btn) {
        // The server cannot change during a connection. This matches updateSelectServerButton,
        // which disables and dims the button in the same two states.
        if (isConnected || isConnecting) {
            Toast.makeText(this, R.string.main_disconnect_to_change_server, Toast.LENGTH_SHORT).show();
            return;
        }
        animationManager.animateConnectButtonClick(btnSelectServer, new MainRunnable(this, 0));
    }

    private void onVpnPermissionDenied(DialogInterface dlg, int which) {
        // Only informs the user. The connecting state was already reset in onActivityResult before
        // the dialog appeared.
        Toast.makeText(this, R.string.vpn_permission_denied_info, Toast.LENGTH_LONG).show();
    }

    private void onVpnPermissionGranted(DialogInterface dlg, int which) {
        // Runs the full connect path again, so the subscription gate and VpnService.prepare are
        // checked anew and the system consent screen shows again if still needed.
        connectToServer();
    }

    private void openBrowsersCategory() {
        // Each category opener differs only in the category_id extra passed to
        // CategoryDetailActivity.
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra("category_id", "browsers");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openGamesCategory() {
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra("category_id", "games");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openLocationActivity(View v) {
        Intent intent = new Intent(this, LocationActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openMenuActivity() {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openMenuFromMenuButton() {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openMusicCategory() {
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra("category_id", "music");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openPaywall() {
        Intent intent = new Intent(this, PaywallActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openServerActivity() {
        Intent serverIntent = new Intent(this, ServerActivity.class);
        // Opened for a result, so the chosen server's extras come back in onActivityResult under
        // SERVER_SELECT_CODE.
        startActivityForResult(serverIntent, SERVER_SELECT_CODE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openSocialCategory() {
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra("category_id", "social");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openSportsCategory() {
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra("category_id", "sports");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openStreamingCategory() {
        Intent intent = new Intent(this, CategoryDetailActivity.class);
        intent.putExtra("category_id", "streaming");
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Each tick updates the text and reposts the same runnable one second later, forming a chain
     * that only removeCallbacks stops, in stopDurationTimer or onDestroy.
     */
    private void tickDuration() {
        updateDuration();
        durationHandler.postDelayed(durationRunnable, 1000L);
    }

    private void showSpecialOfferIfPending() {
        // Skipped when the offer was already shown, or when onResume marked it shown after
        // cancelling it for a premium user.
        if (!specialOfferShown) {
            showSpecialOffer();
        }
    }

    private void recheckPremiumStatus() {
        checkPremiumStatusFromBackend();
    }

    /**
     * Accepts only the exact pattern with three millisecond digits and a literal Z, read as UTC.
     * Any other text, or a null parse result, returns 0, which the caller stores as no expiry.
     */
    private long parseIsoDate(String isoDate) {
        try {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return sdf.parse(isoDate).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Texts and the status dot check isConnecting before isConnected, while the toggle block below
     * checks isConnected first. With neither flag set, the timer stops and the connection info is
     * hidden. The banner is refreshed at the end in every case.
     */
    private void refreshConnectionViews() {
        // Update status text
        if (tvStatus != null) {
            if (isConnecting) {
                tvStatus.setText(R.string.main_connecting);
                // Keep yellow/orange for connecting state
                if (statusIndicator != null) {
                    // Colour literals are ARGB with full alpha; the pulse runs in the connecting
                    // and connected states and stops when disconnected.
                    statusIndicator.setBackgroundTintList(
                            android.content.res.ColorStateList.valueOf(0xFFFFC107)); // Yellow for connecting
                    animationManager.startStatusPulse(statusIndicator);
                }
            } else if (isConnected) {
                tvStatus.setText(R.string.main_connected);
                // Green for connected
                if (statusIndicator != null) {
                    statusIndicator.setBackgroundTintList(
                            android.content.res.ColorStateList.valueOf(0xFF4CAF50)); // Green for connected
                    animationManager.startStatusPulse(statusIndicator);
                }
            } else {
                tvStatus.setText(R.string.main_disconnected);
                // Red for disconnected
                if (statusIndicator != null) {
                    animationManager.stopStatusPulse();
                    statusIndicator.setBackgroundTintList(
                            android.content.res.ColorStateList.valueOf(0xFFFF5252)); // Red for disconnected
                }
            }
        }

        // Update button text
        if (tvConnectButtonText != null) {
            if (isConnecting) {
                tvConnectButtonText.setText(R.string.main_connecting);
            } else if (isConnected) {
                tvConnectButtonText.setText(R.string.main_disconnect);
            } else {
                tvConnectButtonText.setText(R.string.main_connect);
            }
        }
        
        // Update toggle status text
        if (tvToggleStatus != null) {
            if (isConnecting) {
                tvToggleStatus.setText(R.string.main_connecting);
            } else if (isConnected) {
                tvToggleStatus.setText(R.string.main_connected);
            } else {
                tvToggleStatus.setText(R.string.main_disconnected);
            }
        }
        
        // Animate toggle button position
        if (isConnected) {
            // Move to connected position (right)
            animationManager.animateTogglePosition(btnToggleConnect, 2);
            // Change toggle track color to accent
            toggleTrack.setBackgroundTintList(
                    android.content.res.ColorStateList.valueOf(
                            androidx.core.content.ContextCompat.getColor(this, R.color.accent)));
            animationManager.stopToggleConnectingAnimation(btnToggleConnect); // Stop any running animation
            animationManager.stopConnectingState();
            // Reset any rotation
            animationManager.resetConnectingIcon(btnConnectIcon);
            // Show connection info
            animationManager.showConnectionInfo(connectionInfoContainer);
            // Called on every refresh while connected. startDurationTimer removes any pending tick
            // before posting, so repeated refreshes do not stack tick chains. updatePing reuses
            // the cached value.
            startDurationTimer();
            updatePing();
        } else if (isConnecting) {
            // Move to middle position
            animationManager.animateTogglePosition(btnToggleConnect, 1);
            // Start loading animation on button
            animationManager.startToggleConnectingAnimation(btnToggleConnect);
            animationManager.startConnectingState(btnConnectIcon);
        } else {
            // Change toggle track color back to default
            toggleTrack.setBackgroundTintList(
                    android.content.res.ColorStateList.valueOf(
                            androidx.core.content.ContextCompat.getColor(this, R.color.toggle_track)));
            // Move to disconnected position (left)
            animationManager.animateTogglePosition(btnToggleConnect, 0);
            // Stop toggle connecting animation
            animationManager.stopToggleConnectingAnimation(btnToggleConnect);
            animationManager.stopConnectingState();
            // Reset rotation
            animationManager.resetConnectingIcon(btnConnectIcon);
            // Hide connection info
            animationManager.hideConnectionInfo(connectionInfoContainer);
            stopDurationTimer();
        }
        
        updateBannerVisibility();
    }

    /**
     * With a running tunnel and a saved server, this rebuilds a minimal ServerItem from Prefs and
     * fetches the missing fields. Otherwise it asks the backend to auto-select. Both paths clear
     * isManualSelection.
     */
    private void loadServerInfo() {
        if (isConnected && prefs.hasConnectedServer()) {
            selectedServer = new ServerItem();
            selectedServer.id = prefs.getConnectedServerId();
            selectedServer.name = prefs.getConnectedServerName();
            selectedServer.country = prefs.getConnectedServerCountry();
            fetchServerDetailsForConnected();
            isManualSelection = false;
            updateServerUI();
        } else {
            isManualSelection = false;
            autoSelectServer();
        }
    }
    
    /**
     * Listens on the in-process LocalBroadcastManager for the state-change action and reads the
     * "state" extra. Only "connected", "disconnected" and "connecting" are handled; any other
     * value is ignored.
     */
    private void registerVpnStateReceiver() {
        if (isReceiverRegistered) {
            return;
        }
        
        vpnStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("state");
                if ("connected".equals(state)) {
                    animationManager.stopConnectingState(); // Stop processing animation
                    animationManager.resetConnectingIcon(btnConnectIcon); // Reset rotation immediately
                    isConnected = true;
                    isConnecting = false;
                    
                    // Record connection start time if not already set
                    if (prefs.getConnectionStartTime() == 0) {
                        prefs.setConnectionStartTime(System.currentTimeMillis());
                    }
                    
                    com.prisalio.app.network.ApiClient.evictAll();
                    
                    // Update immediately
                    updateUI();
                    updateBannerVisibility();
                    updateSelectServerButton();
                } else if ("disconnected".equals(state)) {
                    animationManager.stopConnectingState(); // Stop processing animation
                    animationManager.resetConnectingIcon(btnConnectIcon); // Reset rotation immediately
                    isConnected = false;
                    isConnecting = false;
                    // Clearing the start time and the saved server here, and in
                    // verifyDisconnected, means that after a reopen loadServerInfo auto-selects
                    // instead of restoring a dead connection.
                    prefs.clearConnectionStartTime();
                    prefs.clearConnectedServer();
                    
                    // Update immediately
                    updateUI();
                    updateBannerVisibility();
                    updateSelectServerButton();
                    
                    AdsManager.preloadInterstitial();
                } else if ("connecting".equals(state)) {
                    isConnecting = true;
                    animationManager.startConnectingState(btnConnectIcon); // Start processing animation
                    updateUI();
                    updateSelectServerButton();
                }
            }
        };
        
        IntentFilter filter = new IntentFilter("com.myvpn.app.VPN_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(vpnStateReceiver, filter);
        isReceiverRegistered = true;
    }

    private void requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions grant it implicitly, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 
                        NOTIFICATION_PERMISSION_CODE);
            }
        }
    }
    
    /**
     * An IllegalArgumentException is swallowed because the outcome is the same: the receiver is no
     * longer registered, so the flag is cleared on both paths.
     */
    private void unregisterVpnStateReceiver() {
        if (isReceiverRegistered && vpnStateReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver);
                isReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                isReceiverRegistered = false;
            }
        }
    }

    /**
     * Keeps only ASCII letters, digits, '_' and '-', truncates to 15 characters to fit the
     * 15-character limit Linux places on interface names, and falls back to "wg0" when nothing is
     * left. For example, "Server Alpha #12 (Fast)" becomes "ServerAlpha12Fast" (17 characters) and
     * then "ServerAlpha12Fa".
     */
    private static String sanitizeTunnelName(String name) {
        if (name == null || name.isEmpty()) {
            return "wg0";
        }
        String filtered = name.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (filtered.length() > 15) {
            filtered = filtered.substring(0, 15);
        }
        if (filtered.isEmpty()) {
            filtered = "wg0";
        }
        return filtered;
    }

    private void scheduleSpecialOffer(int delaySeconds) {
        // At most one schedule per activity instance; a later settings response cannot reschedule
        // or shorten it.
        if (specialOfferShown || specialOfferHandler != null) {
            return;
        }

        specialOfferHandler = new Handler(Looper.getMainLooper());
        specialOfferRunnable = new MainRunnable(this, 8);
        // The seconds are multiplied by a long literal so the millisecond delay is computed in
        // long arithmetic. A delay of 30 gives 30,000 ms.
        specialOfferHandler.postDelayed(specialOfferRunnable, delaySeconds * 1000L);
    }

    /**
     * Fallback pick from the full server list. With a subscription, the first server is chosen.
     * Without one, the first non-premium server is chosen, and if all servers are premium, the
     * first one anyway. For example, for [premium, premium, free] and no subscription, the third
     * is selected. An empty list, an error or a network failure leaves selectedServer unchanged.
     */
    private void selectFallbackFreeServer() {
        ApiService api = ApiClient.get().create(ApiService.class);
        api.getServers(DeviceId.get(this)).enqueue(new Callback<ServersResponse>() {
            @Override
            public void onFailure(Call<ServersResponse> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().servers == null) {
                    return;
                }

                List<ServerItem> list = response.body().servers;
                boolean hasPremium = prefs.hasActiveSubscription();

                for (ServerItem it : list) {
                    // With a subscription, the loop returns on its first item, so the premium
                    // check below is never reached.
                    if (hasPremium) {
                        selectedServer = it;
                        isManualSelection = false;
                        updateServerUI();
                        return;
                    }
                    if (!it.isPremium) {
                        selectedServer = it;
                        isManualSelection = false;
                        updateServerUI();
                        return;
                    }
                }

                if (!list.isEmpty()) {
                    selectedServer = list.get(0);
                    isManualSelection = false;
                    updateServerUI();
                }
            }
        });
    }

    /**
     * Category cards use MainViewClickListener codes 0–5. Cards missing from the layout are
     * skipped.
     */
    private void setupCategoryCards() {
        View categoryStreaming = findViewById(Res.id(this, "categoryStreaming"));
        if (categoryStreaming != null) {
            categoryStreaming.setOnClickListener(new MainViewClickListener(this, 0));
        }

        View categorySocial = findViewById(Res.id(this, "categorySocial"));
        if (categorySocial != null) {
            categorySocial.setOnClickListener(new MainViewClickListener(this, 1));
        }

        View categoryBrowsers = findViewById(Res.id(this, "categoryBrowsers"));
        if (categoryBrowsers != null) {
            categoryBrowsers.setOnClickListener(new MainViewClickListener(this, 2));
        }

        View categorySports = findViewById(Res.id(this, "categorySports"));
        if (categorySports != null) {
            categorySports.setOnClickListener(new MainViewClickListener(this, 3));
        }

        View categoryMusic = findViewById(Res.id(this, "categoryMusic"));
        if (categoryMusic != null) {
            categoryMusic.setOnClickListener(new MainViewClickListener(this, 4));
        }

        View categoryGames = findViewById(Res.id(this, "categoryGames"));
        if (categoryGames != null) {
            categoryGames.setOnClickListener(new MainViewClickListener(this, 5));
        }
    }

    private void showSpecialOffer() {
        // The flag and the timestamp are set before launching, so neither a second schedule in
        // this instance nor checkAndShowSpecialOffer within the next hour shows the offer again.
        specialOfferShown = true;
        prefs.setSpecialOfferLastShown(System.currentTimeMillis());

        Intent intent = new Intent(this, SpecialOfferActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void showVpnPermissionDialog() {
        // The dialog cannot be cancelled, so one of the two buttons must be chosen.
        // MainDialogClickListener codes 0 and 1 lead to retry and to the denial toast.
        new AlertDialog.Builder(this)
                .setTitle(R.string.vpn_permission_required_title)
                .setMessage(R.string.vpn_permission_required_message)
                .setIcon(R.drawable.ic_vpn_key)
                .setCancelable(false)
                .setPositiveButton(R.string.vpn_permission_grant, new MainDialogClickListener(this, 0))
                .setNegativeButton(R.string.vpn_permission_cancel, new MainDialogClickListener(this, 1))
                .create()
                .show();
    }

    private void startDurationTimer() {
        // Removing before posting keeps a single tick chain running and makes the first update
        // immediate.
        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler.post(durationRunnable);
        }
    }

    /**
     * The backend check is asynchronous, so the expiry read right after it is the value stored
     * earlier. If it is 0 or less, no timer is set. If it is already past, the check runs now.
     * Otherwise one runnable is posted for the remaining time; an expiry two hours ahead, for
     * example, is posted after 7,200,000 ms.
     */
    private void startPremiumExpiryChecker() {
        // First check premium status from backend
        checkPremiumStatusFromBackend();

        long expiryTime = prefs.getExpiry();
        if (expiryTime <= 0) {
            return;
        }

        long timeUntilExpiry = expiryTime - System.currentTimeMillis();
        if (timeUntilExpiry <= 0) {
            checkPremiumExpiry();
            return;
        }

        if (premiumExpiryHandler == null) {
            premiumExpiryHandler = new Handler(Looper.getMainLooper());
        }

        premiumExpiryCheckRunnable = new MainRunnable(this, 14);
        premiumExpiryHandler.postDelayed(premiumExpiryCheckRunnable, timeUntilExpiry);
    }

    private void stopDurationTimer() {
        // Stops the tick chain and resets the visible text. The next start shows the elapsed time
        // from the persisted start time again.
        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
        }
        if (tvDuration != null) {
            tvDuration.setText("00:00");
        }
    }

    /**
     * Forces the disconnected look without asking the service. It also shows, enables and animates
     * the premium button whatever the subscription state, then resets the status, duration and
     * ping texts.
     */
    private void resetDisconnectedState() {
        // Force reset to disconnected state
        isConnected = false;
        isConnecting = false;
        updateUI();
        updateBannerVisibility();
        updateSelectServerButton();
        
        // Show premium button again
        if (btnPremium != null) {
            btnPremium.setVisibility(View.VISIBLE);
            btnPremium.setEnabled(true);
            btnPremium.setClickable(true);
            animationManager.showConnectionInfo(btnPremium);
        }
        
        // Reset all UI elements
        if (tvStatus != null) {
            tvStatus.setText(R.string.main_disconnected);
        }
        if (tvDuration != null) {
            tvDuration.setText("00:00");
        }
        if (tvPing != null) {
            tvPing.setText("--");
        }
        
        // Ensure buttons are enabled
        if (btnConnect != null) {
            btnConnect.setEnabled(true);
            btnConnect.setClickable(true);
        }
    }

    private void updateBannerVisibility() {
        // bannerAdView is null when no container exists or after onResume destroyed it for a
        // subscriber.
        if (bannerAdView == null) {
            return;
        }

        if (isConnected) {
            // Hide banner when connected with smooth animation
            animationManager.hideBanner(bannerAdView);
        } else {
            // Show banner when not connected with smooth animation
            animationManager.showBanner(bannerAdView);
        }
    }

    /**
     * Elapsed time is measured from the start time saved in Prefs, so it survives activity
     * recreation. For example, 3,725 s gives 1 h, 2 min and 5 s and uses the hours format; 125 s
     * uses the minutes format with 2 and 5. A start time of 0 leaves the text untouched.
     */
    private void updateDuration() {
        if (tvDuration == null) {
            return;
        }
        
        long startTime = prefs.getConnectionStartTime();
        if (startTime == 0) {
            return;
        }
        
        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
        int hours = (int) (elapsedSeconds / 3600);
        int minutes = (int) ((elapsedSeconds % 3600) / 60);
        int seconds = (int) (elapsedSeconds % 60);
        
        String timeStr;
        if (hours > 0) {
            timeStr = String.format(java.util.Locale.US, getString(R.string.main_time_format_hours), hours, minutes, seconds);
        } else {
            timeStr = String.format(java.util.Locale.US, getString(R.string.main_time_format_minutes), minutes, seconds);
        }
        tvDuration.setText(timeStr);
    }

    private void updatePing() {
        if (tvPing == null) {
            return;
        }
        
        // Without a server, a placeholder is shown in gray and the cache is reset so the next
        // server computes a fresh value.
        if (selectedServer == null) {
            tvPing.setText("- -");
            tvPing.setTextColor(0xFF808080); // Gray for no server
            cachedPing = -1;
            return;
        }
        
        // Cache the ping value so it doesn't change constantly
        if (cachedPing < 0) {
            // Calculate ping only once per server
            cachedPing = PingUtils.getSimulatedPing(
                selectedServer.id, 
                selectedServer.isPremium
            );
        }
        
        tvPing.setText(String.valueOf(cachedPing));
        int pingColor = PingUtils.getPingColor(cachedPing);
        tvPing.setTextColor(pingColor);
    }

    private void updateSelectServerButton() {
        if (btnSelectServer != null) {
            // Disabled in both the connecting and the connected state, and drawn at half opacity
            // so the disabled state is visible.
            boolean isDisabled = isConnected || isConnecting;
            btnSelectServer.setEnabled(!isDisabled);
            btnSelectServer.setAlpha(isDisabled ? 0.5f : 1.0f);
        }
    }

    /**
     * Label rules: when connected, the plain server name; when picked manually, the name plus a
     * suffix for premium servers; otherwise the generic fastest-server string. The flag comes from
     * the country name through guessCountryCode and getFlagEmoji, or the fallback glyph when the
     * country is blank. Returns early when the label view or the server is missing.
     */
    private void updateServerUI() {
        if (tvSelectedServer == null || selectedServer == null) {
            return;
        }
        
        String serverName;
        if (isConnected) {
            // Show server name only (country code will be shown separately)
            serverName = selectedServer.name;
            if (selectedServer.isPremium) {
                serverName += "";
            }
        } else if (isManualSelection) {
            // Show server name only (no need to append country again)
            serverName = selectedServer.name;
            if (selectedServer.isPremium) {
                serverName += " \u00c3\u00b0\u00c5\u00b8\u00e2\u20ac\u02dc\u00e2\u20ac\u02dc";
            }
        } else {
            serverName = getString(R.string.main_fastest_server);
        }
        
        tvSelectedServer.setText(serverName);
        
        // Update server flag
        TextView serverFlag = findViewById(Res.id(this, "server_flag"));
        if (serverFlag != null) {
            if (selectedServer.country != null && !selectedServer.country.trim().isEmpty()) {
                String countryCode = guessCountryCode(selectedServer.country);
                String flagEmoji = getFlagEmoji(countryCode);
                serverFlag.setText(flagEmoji);
                serverFlag.setVisibility(View.VISIBLE);
            } else {
                serverFlag.setText("\u00f0\u0178\u0152\u008d");
                serverFlag.setVisibility(View.VISIBLE);
            }
        }
        
        animationManager.showConnectionInfo(tvSelectedServer);
        
        // Clear cached ping so it will be recalculated for the new server
        cachedPing = -1;
        updatePing();
    }

    private void updateUI() {
        // runOnUiThread runs the runnable at once on the main thread or posts it there otherwise,
        // so network callbacks and the receiver can all call updateUI.
        runOnUiThread(new MainRunnable(this, 11));
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the one from initViews, uses this fade-in and slide-out-right
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_right);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, @Nullable Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // VPN consent: RESULT_OK continues to registration. Any other result undoes the connecting
        // state shown in connectToServer and explains the permission in a dialog.
        if (reqCode == VPN_REQUEST_CODE) {
            if (resCode == RESULT_OK) {
                doRegisterAndConnect();
            } else {
                // Permission denied
                animationManager.stopConnectingState();
                isConnecting = false;
                updateUI();
                updateSelectServerButton();
                showVpnPermissionDialog();
            }
        } else if (reqCode == SERVER_SELECT_CODE && resCode == RESULT_OK && data != null) {
            // A picked server is rebuilt only from the intent extras, and it counts as a manual
            // selection until an automatic path replaces it.
            selectedServer = new ServerItem();
            selectedServer.id = data.getStringExtra("server_id");
            selectedServer.name = data.getStringExtra("server_name");
            selectedServer.host = data.getStringExtra("server_host");
            selectedServer.publicKey = data.getStringExtra("server_public_key");
            selectedServer.endpoint = data.getStringExtra("server_endpoint");
            selectedServer.country = data.getStringExtra("server_country");
            isManualSelection = true;
            // Clear cached ping so it will be recalculated for the new server
            cachedPing = -1;
            updateServerUI();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle saved) {
        // Runs before super.onCreate.
        abror.sD(this);
        super.onCreate(saved);
        
        setContentView(Res.layout(this, "activity_main"));
        
        requestNotificationPermissionIfNeeded();
        
        // The animation manager and the duration handler and runnable must exist before initViews,
        // because initViews already calls updateUI.
        animationManager = AnimationManager.getInstance();
        
        durationHandler = new Handler(Looper.getMainLooper());
        durationRunnable = new MainRunnable(this, 10);
        
        initViews();
        
        initAds();
        
        // The receiver is registered before the state check, so a broadcast sent right after the
        // check is not missed.
        registerVpnStateReceiver();
        checkVpnState();
        
        // loadServerInfo depends on isConnected, so it must run after checkVpnState.
        loadServerInfo();
        hasLoadedServerOnce = true;

        animateEntrance();
        // The premium check starts after the UI is built, so any disconnect it triggers can update
        // the views.
        startPremiumExpiryChecker();
        checkAndShowSpecialOffer();
    }

    @Override
    public void onDestroy() {
        // Cancels every pending handler callback, then unregisters the receiver and destroys the
        // banner, so no delayed work or broadcast touches a destroyed activity.
        super.onDestroy();

        if (durationHandler != null && durationRunnable != null) {
            durationHandler.removeCallbacks(durationRunnable);
        }

        if (disconnectHandler != null && disconnectCheckRunnable != null) {
            disconnectHandler.removeCallbacks(disconnectCheckRunnable);
        }

        if (premiumExpiryHandler != null && premiumExpiryCheckRunnable != null) {
            premiumExpiryHandler.removeCallbacks(premiumExpiryCheckRunnable);
        }

        animationManager.cleanup();

        if (isReceiverRegistered) {
            unregisterVpnStateReceiver();
        }
        
        AdsManager.destroyBanner(bannerAdView);

        if (specialOfferHandler != null && specialOfferRunnable != null) {
            specialOfferHandler.removeCallbacks(specialOfferRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner is paused here and resumed in onResume.
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the notification request is handled. A denied or empty result only shows a toast;
        // nothing retries the request.
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.notification_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        // On every return, the state is re-read from the service, the server display is repaired,
        // and the premium button, banner and interstitial are aligned with the current
        // subscription.
        super.onResume();
        
        checkVpnState();
        
        // Reload server info if selectedServer is null when connected
        if (isConnected && selectedServer == null) {
            loadServerInfo();
        } else if (selectedServer != null) {
            // Ensure server name, ping, and flag are displayed
            updatePing();
            TextView serverFlag = findViewById(Res.id(this, "server_flag"));
            // The server UI is rebuilt only when the flag is not visible, so the label and flag
            // are not redrawn on every resume.
            if (serverFlag != null && serverFlag.getVisibility() != View.VISIBLE) {
                updateServerUI();
            }
        }

        if (btnPremium != null) {
            if (prefs.hasActiveSubscription()) {
                // Keep button hidden if premium is active
                animationManager.hideConnectionInfo(btnPremium);
            } else {
                // Show button if premium is not active (check visibility to avoid unnecessary animation)
                if (btnPremium.getVisibility() != View.VISIBLE) {
                    btnPremium.setVisibility(View.VISIBLE);
                    animationManager.showConnectionInfo(btnPremium);
                }
            }
        }

        // A new subscription destroys the banner and sets the field to null. A lapsed subscription
        // creates a banner again if none exists.
        if (prefs.hasActiveSubscription()) {
            if (bannerAdView != null) {
                AdsManager.destroyBanner(bannerAdView);
                bannerAdView = null;
            }
        } else {
            if (bannerAdView == null && bannerContainer != null) {
                bannerAdView = AdsManager.createBanner(this, bannerContainer);
                updateBannerVisibility();
            }
        }

        if (bannerAdView != null) {
            bannerAdView.resume();
        }

        if (!prefs.hasActiveSubscription()) {
            AdsManager.preloadInterstitial();
        }

        // This uses isPremium, not hasActiveSubscription. A pending offer is cancelled and marked
        // shown only if one was scheduled.
        if (prefs.isPremium()) {
            if (specialOfferHandler != null && specialOfferRunnable != null) {
                specialOfferHandler.removeCallbacks(specialOfferRunnable);
                specialOfferShown = true;
            }
        }
    }
}

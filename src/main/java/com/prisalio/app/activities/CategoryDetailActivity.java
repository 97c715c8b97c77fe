/*
 * Shows one category's apps with a connect button, and brings up a WireGuard tunnel before opening
 * an app that needs it. onCreate resolves the category from the intent extra, fills the header and
 * list, registers a local receiver for tunnel state broadcasts and starts fetching the server list
 * in the background. Connecting runs a subscription check, the system VPN consent, a register call
 * that returns address settings, and then starts WgVpnService with the text from
 * WgConfig.toWgQuick. The service's broadcasts set isVpnConnected and isConnecting, which updateUI
 * turns into the button label and color, and an app tapped while disconnected waits in pendingApp
 * until one second after "connected".
 */
package com.prisalio.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.R;
import com.prisalio.app.model.AppItem;
import com.prisalio.app.model.CategoryDataProvider;
import com.prisalio.app.model.CategoryItem;
import com.prisalio.app.model.ServerItem;
import com.prisalio.app.model.ServersResponse;
import com.prisalio.app.model.WgRegisterRequest;
import com.prisalio.app.model.WgRegisterResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.AnimationManager;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.vpn.WgConfig;
import com.prisalio.app.vpn.WgVpnService;
import com.wireguard.crypto.KeyPair;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryDetailActivity extends AppCompatActivity {
    private static final String TAG = "CategoryDetailActivity";

    /**
     * Intent extra key holding the category id; onCreate finishes the activity when the id is
     * missing or matches no category.
     */
    public static final String EXTRA_CATEGORY_ID = "category_id";
    /**
     * Request code that onActivityResult matches to the system VPN consent screen launched by
     * connectToVpn.
     */
    private static final int VPN_REQUEST_CODE = 2010;

    // Views
    private TextView tvCategoryTitle;
    private TextView tvCategorySubtitle;
    private ImageView ivCategoryIcon;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View loadingOverlay;
    private TextView tvLoadingMessage;
    private View btnConnectCard;
    private View btnConnect;
    private TextView tvConnectButtonText;

    /**
     * Resolved once in onCreate and non-null afterwards, so initViews and setupRecyclerView read
     * it without null checks.
     */
    private CategoryItem category;
    private AppsAdapter adapter;
    private Prefs prefs;
    private AnimationManager animationManager;

    // VPN state
    private BroadcastReceiver vpnStateReceiver;
    /**
     * Filled asynchronously by loadConnectedServerDetails or autoSelectServer and null until a
     * server list arrives; doRegisterAndConnect handles null by retrying once after two seconds.
     */
    private ServerItem selectedServer;
/**
 * Read from WgVpnService at start, then changed only by the state broadcasts handled in
 * registerVpnReceiver.
 */
private boolean isVpnConnected = false;
/**
 * Set from the consent prompt or the register call until a broadcast, a refusal or an error clears
 * it; while set, updateUI shows the connecting label and onAppClick ignores taps.
 */
private boolean isConnecting = false;
/**
 * Set by onAppClick, opened and cleared by the receiver or launchPendingApp, and cleared by
 * toggleVpnConnection before a manual connect.
 */
private AppItem pendingApp;

    // Entry points used by the shared callback classes
    public static void backClicked(CategoryDetailActivity activity, View view) {
        activity.backClicked(view);
    }

    public static void connectCardClicked(CategoryDetailActivity activity, View view) {
        activity.connectCardClicked(view);
    }

    public static void retryConnectAfterDelay(CategoryDetailActivity activity) {
        activity.retryConnectAfterDelay();
    }

    public static void toggleVpnConnection(CategoryDetailActivity activity) {
        activity.toggleVpnConnection();
    }

    public static void refreshConnectButton(CategoryDetailActivity activity) {
        activity.updateUI();
    }

    public static void launchPendingApp(CategoryDetailActivity activity) {
        // Same open-then-clear step as the delayed task in the state receiver.
        activity.openApp(activity.pendingApp);
        activity.pendingApp = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "activity_category_detail"));

        prefs = new Prefs(this);
        animationManager = AnimationManager.getInstance();

        // Without the id there is nothing to show, so the activity closes before any view or
        // receiver is set up.
        String categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
        if (categoryId == null) {
            finish();
            return;
        }

        category = CategoryDataProvider.getCategoryById(this, categoryId);
        if (category == null) {
            finish();
            return;
        }

        // The back gesture and the on-screen back button both finish with the same fade, as in
        // backClicked.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Views must be bound before the list and updateUI use them; checkVpnStatus runs before
        // updateUI so the first label matches a tunnel that is already up, while loadServerInfo
        // only starts requests and returns.
        initViews();
        setupRecyclerView();
        registerVpnReceiver();
        checkVpnStatus();
        loadServerInfo();
        updateUI();
    }

    private void initViews() {

        // Ids are looked up by name through Res, and each view is null-checked below so a layout
        // lacking one of them still opens.
        tvCategoryTitle = findViewById(Res.id(this, "tvCategoryTitle"));
        tvCategorySubtitle = findViewById(Res.id(this, "tvCategorySubtitle"));
        ivCategoryIcon = findViewById(Res.id(this, "ivCategoryIcon"));
        recyclerView = findViewById(Res.id(this, "recyclerViewApps"));

        progressBar = findViewById(Res.id(this, "progressBar"));
        loadingOverlay = findViewById(Res.id(this, "loadingOverlay"));
        tvLoadingMessage = findViewById(Res.id(this, "tvLoadingMessage"));
        btnConnectCard = findViewById(Res.id(this, "btnConnectCard"));
        btnConnect = findViewById(Res.id(this, "btnConnect"));
        tvConnectButtonText = findViewById(Res.id(this, "tvConnectButtonText"));


        View btnBack = findViewById(Res.id(this, "btnBack"));
        if (btnBack != null) {
            btnBack.setOnClickListener(this::backClicked);
        }


        if (tvCategoryTitle != null) {
            tvCategoryTitle.setText(category.title);
        }

        if (tvCategorySubtitle != null) {
            // The subtitle is the number of apps in the category followed by a fixed suffix.
            tvCategorySubtitle.setText(category.apps.size() + " uygulama mevcut");
        }

        if (ivCategoryIcon != null) {
            ivCategoryIcon.setImageResource(category.iconRes);
        }


        ImageView backgroundImage = findViewById(Res.id(this, "backgroundImage"));
        // Zero means the category has no background image, so the layout's own image stays.
        if (backgroundImage != null && category.backgroundImageRes != 0) {
            backgroundImage.setImageResource(category.backgroundImageRes);
        }


        TextView tvInfoText1 = findViewById(Res.id(this, "tvInfoText1"));
        // Empty or missing info text leaves the layout's default text in place rather than
        // blanking it.
        if (tvInfoText1 != null && category.infoText1 != null && !category.infoText1.isEmpty()) {
            tvInfoText1.setText(category.infoText1);
        }


        TextView tvInfoText2 = findViewById(Res.id(this, "tvInfoText2"));
        if (tvInfoText2 != null && category.infoText2 != null && !category.infoText2.isEmpty()) {
            tvInfoText2.setText(category.infoText2);
        }


        // The icon's direct parent is tinted with the category start color only when it is a
        // CardView; any other container is left as is.
        View ivCategoryIconView = findViewById(Res.id(this, "ivCategoryIcon"));
        if (ivCategoryIconView != null && ivCategoryIconView.getParent() instanceof View) {
            View parent = (View) ivCategoryIconView.getParent();
            if (parent instanceof CardView) {
                ((CardView) parent).setCardBackgroundColor(category.gradientStartColor);
            }
        }


        // Only the inner button gets the click listener; the outer card is the view the press
        // animation runs on.
        if (btnConnect != null) {
            btnConnect.setOnClickListener( this::connectCardClicked);
        }
    }

    private void setupRecyclerView() {
        if (recyclerView == null)
            return;

        // The adapter receives the category's own list and only reads from it.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppsAdapter(category.apps);
        recyclerView.setAdapter(adapter);
    }

    private void registerVpnReceiver() {
        vpnStateReceiver = new BroadcastReceiver() {
            @Override

            public void onReceive(Context context, Intent intent) {

                // Only "connected", "disconnected" and "connecting" are handled; any other value
                // or a missing extra is ignored.
                String state = intent.getStringExtra("state");

                if ("connected".equals(state)) {

                    isVpnConnected = true;

                    isConnecting = false;

                    hideLoading();

                    updateUI();
                    // Only a connect started from an app tap leaves pendingApp set, because
                    // toggleVpnConnection clears it, so a plain button connect opens nothing.
                    if (pendingApp != null) {

                        // Wait briefly then open the app
                        new Handler(Looper.getMainLooper())
                                .postDelayed(() -> {
                                    openApp(pendingApp);
                                    pendingApp = null;
                                }, 1000);
                    }
                }
                else if ("disconnected".equals(state)) {
                    isVpnConnected = false;
                    isConnecting = false;
                    hideLoading();
                    updateUI();
                }
                else if ("connecting".equals(state)) {
                    // Only the flag changes here; the loading overlay stays as connectToVpn or
                    // doRegisterAndConnect left it.
                    isConnecting = true;
                    updateUI();
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this process with this
        // action; the receiver is removed in onDestroy.
        IntentFilter filter = new IntentFilter("com.myvpn.app.VPN_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(vpnStateReceiver, filter);
    }

    private void checkVpnStatus() {
        // Seeds the flag from the service so reopening this screen during a live tunnel shows
        // Disconnect before any broadcast arrives.
        isVpnConnected = WgVpnService.isVpnConnected(this);
    }

    private void connectCardClicked(View view) {
        // The toggle runs as the animation's completion callback, so the connect-or-disconnect
        // decision uses the flags as they are after the animation, not at tap time.
        animationManager.animateConnectButtonClick(btnConnectCard, () -> {
            toggleVpnConnection();
        });
    }

    private void toggleVpnConnection() {
        if (isVpnConnected) {
            disconnectVpn();
        } else {
            // An app tapped before a connect that failed or was declined does not open now.
            pendingApp = null;
            connectToVpn();
        }
    }

    private void connectToVpn() {
        // Without a subscription the paywall opens and no connection state is changed.
        if (!prefs.hasActiveSubscription()) {
            startActivity(new Intent(this, PaywallActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }

        // VpnService.prepare returns null when consent is already granted, so registration starts
        // at once; otherwise the system dialog opens and the flow resumes in onActivityResult.
        Intent prepareIntent = VpnService.prepare(this);
        if (prepareIntent != null) {
            isConnecting = true;
            updateUI();
            showLoading("");
            startActivityForResult(prepareIntent, VPN_REQUEST_CODE);
        } else {
            doRegisterAndConnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK continues to registration; any other result, such as a declined or dismissed
        // dialog, resets the connecting flag and hides the overlay.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                doRegisterAndConnect();
            } else {
                isConnecting = false;
                hideLoading();
                updateUI();
            }
        }
    }

    private void doRegisterAndConnect() {
        // The server list loads asynchronously from onCreate, so a connect tapped early waits 2000
        // ms and tries once more through retryConnectAfterDelay.
        if (selectedServer == null) {
            new Handler(Looper.getMainLooper()).postDelayed(this::retryConnectAfterDelay, 2000);
            return;
        }

        isConnecting = true;
        updateUI();
        showLoading("");

        // The key pair is kept in private preferences and created only when either half is
        // missing, so the same public key is sent on each register call.
        SharedPreferences sp = getSharedPreferences("wireguard_keys", MODE_PRIVATE);
        String clientPrivateKey = sp.getString("private_key", null);
        String clientPublicKey = sp.getString("public_key", null);

        if (clientPrivateKey == null || clientPublicKey == null) {
            // Both halves are replaced together so a stored private key is never paired with a
            // different public key.
            KeyPair keyPair = new KeyPair();
            clientPrivateKey = keyPair.getPrivateKey().toBase64();
            clientPublicKey = keyPair.getPublicKey().toBase64();

            sp.edit()
                    .putString("private_key", clientPrivateKey)
                    .putString("public_key", clientPublicKey)
                    .apply();
        }

        ApiService api = ApiClient.get().create(ApiService.class);
        // The request carries the chosen server id, the device id and only the public key; the
        // private key stays on the device and goes into the config below.
        WgRegisterRequest reqBody = new WgRegisterRequest();
        reqBody.serverId = selectedServer.id;
        reqBody.deviceId = DeviceId.get(this);
        reqBody.clientPublicKey = clientPublicKey;

        final String finalClientPrivateKey = clientPrivateKey;
        api.wgRegister(reqBody).enqueue(new Callback<WgRegisterResponse>() {
            @Override
            public void onResponse(Call<WgRegisterResponse> call, Response<WgRegisterResponse> resp) {
                // An HTTP error or empty body ends the attempt with flags reset and overlay
                // hidden, with no message shown.
                if (!resp.isSuccessful() || resp.body() == null) {
                    isConnecting = false;
                    hideLoading();
                    updateUI();
                    return;
                }

                WgRegisterResponse d = resp.body();

                String addressCidr = d.getAddress();
                if (addressCidr == null || addressCidr.trim().isEmpty()) {
                    addressCidr = "10.8.0.2/32";
                } else {
                    addressCidr = addressCidr.trim();
                    if (!addressCidr.contains("/")) addressCidr += "/32";
                }

                String dns = d.getDns();
                // A blank or missing DNS value falls back to a fixed resolver; otherwise it is
                // only trimmed, not validated.
                if (dns == null || dns.trim().isEmpty()) {
                    dns = "1.1.1.1";
                } else {
                    dns = dns.trim();
                }

                String endpoint = d.getEndpoint();
                // The endpoint falls back in steps: the response value, then the server list
                // entry's endpoint, then the host with port 51820, so host h gives "h:51820".
                if (endpoint == null || endpoint.trim().isEmpty()) {
                    endpoint = selectedServer.endpoint;
                }
                if (endpoint == null || endpoint.trim().isEmpty()) {
                    endpoint = selectedServer.host + ":51820";
                }

                // The MTU is taken as returned, with no default applied here.
                int mtu = d.getMtu();

                WgConfig cfg = new WgConfig();
                cfg.interfacePrivateKey = finalClientPrivateKey;
                cfg.interfaceAddress = addressCidr;
                cfg.dns = dns;
                // The peer key comes from the server list entry, not from the register response.
                cfg.peerPublicKey = selectedServer.publicKey;
                cfg.endpoint = endpoint;
                cfg.mtu = mtu;

                String tunnelName = sanitizeTunnelName(selectedServer.name);

                // The server is saved before the service starts so loadServerInfo picks it again
                // next time; it stays saved even if starting the service then fails.
                prefs.setConnectedServer(
                        selectedServer.id,
                        selectedServer.name,
                        selectedServer.country
                );

                try {
                    // Success is reported later by the service's "connected" broadcast, not here,
                    // so isConnecting stays true until then.
                    Intent intent = new Intent(CategoryDetailActivity.this, WgVpnService.class);
                    intent.setAction("com.myvpn.app.ACTION_CONNECT");
                    intent.putExtra("config", cfg.toWgQuick());
                    intent.putExtra("tunnel_name", tunnelName);

                    // From Android O a background start of a plain service can be refused, so the
                    // foreground-service start is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(CategoryDetailActivity.this, intent);
                    } else {
                        startService(intent);
                    }
                } catch (Exception e) {
                    // A failed service start resets state the same way as a failed register call.
                    isConnecting = false;
                    hideLoading();
                    updateUI();
                }
            }

            @Override
            public void onFailure(Call<WgRegisterResponse> call, Throwable t) {
                // A network failure resets state the same way as an HTTP error.
                isConnecting = false;
                hideLoading();
                updateUI();
            }
        });
    }

    /**
     * Keeps letters, digits, underscore and hyphen, cuts to 15 characters and falls back to "wg0"
     * for null or empty input. Example: "Frankfurt #1 (DE)" gives "Frankfurt1DE", and
     * "Amsterdam-Premium-01" gives "Amsterdam-Premi".
     */
    private static String sanitizeTunnelName(String name) {
        if (name == null || name.isEmpty()) return "wg0";
        String sanitized = name.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (sanitized.length() > 15) sanitized = sanitized.substring(0, 15);
        // A name made only of dropped characters, such as "###", ends up empty and also gets the
        // default.
        if (sanitized.isEmpty()) return "wg0";
        return sanitized;
    }

    /**
     * Second and last attempt. If the server list still has not arrived, loading and the
     * connecting flag are reset rather than waiting further, and a toast says why.
     */
    private void retryConnectAfterDelay() {
        if (selectedServer != null) {
            doRegisterAndConnect();
        } else {
            hideLoading();
            isConnecting = false;
            updateUI();
            Toast.makeText(this, R.string.main_no_server_selected, Toast.LENGTH_SHORT).show();
        }
    }

    private void disconnectVpn() {
        // Only the stop request is sent; isVpnConnected stays true until the service broadcasts
        // "disconnected".
        Intent intent = new Intent(this, WgVpnService.class);
        intent.setAction("com.myvpn.app.ACTION_DISCONNECT");
        startService(intent);
        isConnecting = false;
        updateUI();
    }

    private void updateUI() {
        // runOnUiThread lets handler, network callback and receiver paths all call this; label
        // priority is connecting, then connected, then subscription state.
        runOnUiThread(() -> {
            if (tvConnectButtonText != null) {
                if (isConnecting) {
                    tvConnectButtonText.setText(R.string.main_connecting);
                } else if (isVpnConnected) {
                    tvConnectButtonText.setText(R.string.main_disconnect);
                } else {
                    // An idle user without a subscription sees the premium label, matching
                    // connectToVpn opening the paywall.
                    if (!prefs.hasActiveSubscription())
                        tvConnectButtonText.setText(R.string.Open_with_Premium);
                    else
                    tvConnectButtonText.setText(R.string.main_connect);
                }
            }

            if (btnConnectCard != null) {
                // A fixed color while connected and the accent color otherwise; the cast requires
                // btnConnectCard to be a CardView in the layout.
                if (isVpnConnected) {
                    ((CardView) btnConnectCard).setCardBackgroundColor(0xFFFF5252);
                } else {
                    ((CardView) btnConnectCard)
                            .setCardBackgroundColor(getResources().getColor(R.color.accent));
                }
            }
        });
    }

    /**
     * Both callers pass an empty string, which clears any earlier message.
     */
    private void showLoading(String message) {
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(View.VISIBLE);
        if (tvLoadingMessage != null)
            tvLoadingMessage.setText(message);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The message text is left as is; the next showLoading overwrites it.
     */
    private void hideLoading() {
        if (loadingOverlay != null)
            loadingOverlay.setVisibility(View.GONE);
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only when onCreate finished early, before registerVpnReceiver ran.
        if (vpnStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(vpnStateReceiver);
        }
    }

    private void backClicked(View v) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void loadServerInfo() {
        // A server id saved by an earlier connect is reused; otherwise one is picked from the
        // list.
        String connectedServerId = prefs.getConnectedServerId();

        if (connectedServerId != null && !connectedServerId.isEmpty()) {
            loadConnectedServerDetails(connectedServerId);
        } else {
            autoSelectServer();
        }

    }

    private void loadConnectedServerDetails(String serverId) {
        ApiService api = ApiClient.get().create(ApiService.class);
        api.getServers(DeviceId.get(this))
                .enqueue(new Callback<ServersResponse>() {
                    @Override
                    public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                        if (!response.isSuccessful() || response.body() == null ||
                                response.body().servers == null) {
                            return;
                        }

                        for (ServerItem server : response.body().servers) {
                            // The first entry whose id equals the saved one is taken.
                            if (server.id.equals(serverId)) {
                                selectedServer = server;
                                break;
                            }
                        }
                        // When the saved server is no longer in the list, an automatic pick
                        // replaces it; a network failure falls back the same way.
                        if (selectedServer == null) {
                            autoSelectServer();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServersResponse> call, Throwable t) {
                        autoSelectServer();
                    }
                });
    }

    /**
     * Picks the first usable server: any server with a subscription, otherwise the first
     * non-premium one. Example: for [A premium, B free], a subscriber gets A and others get B. An
     * empty list or failed call leaves selectedServer null.
     */
    private void autoSelectServer() {
        ApiService api = ApiClient.get().create(ApiService.class);
        api.getServers(DeviceId.get(this))
                .enqueue(new Callback<ServersResponse>() {
                    @Override
                    public void onResponse(Call<ServersResponse> call, Response<ServersResponse> response) {
                        if (!response.isSuccessful() || response.body() == null ||
                                response.body().servers == null)
                            return;

                        List<ServerItem> servers = response.body().servers;
                        boolean hasSub = prefs.hasActiveSubscription();

                        for (ServerItem s : servers) {
                            if (hasSub || !s.isPremium) {
                                selectedServer = s;
                                break;
                            }
                        }

                        // Reached with a non-empty list only for a non-subscriber when every
                        // server is premium.
                        if (selectedServer == null && !servers.isEmpty()) {
                            selectedServer = servers.get(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServersResponse> call, Throwable t) {}
                });
    }

    /**
     * The premium gate comes first, then the tunnel: an app opens directly only while the VPN is
     * up.
     */
    private void onAppClick(AppItem app) {
        // Check if app requires premium
        if (app.requiresPremium && !prefs.hasActiveSubscription()) {
            startActivity(new Intent(this, PaywallActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            return;
        }

        // If VPN is not connected, show connecting overlay and start VPN
        if (!isVpnConnected && !isConnecting) {
            // The state receiver opens the app one second after "connected"; if the connect fails
            // or is declined, nothing opens.
            pendingApp = app;
            connectToVpn();
            return;
        }

        // Already connecting, ignore the tap

        if (isConnecting) {

            return;
        }

        // VPN connected, launch directly
        openApp(app);
    }

    /**
     * The browser is used only when openInBrowser is set and webUrl is non-null. Otherwise the
     * installed app is launched, or the store page opened. Exceptions from any branch are caught
     * here and shown in a toast.
     */
    private void openApp(AppItem app) {
        try {
            if (app.openInBrowser && app.webUrl != null) {
                // Open in browser
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(android.net.Uri.parse(app.webUrl));
                startActivity(intent);
            } else if (isAppInstalled(app.packageName)) {
                // Open installed app
                Intent intent = getPackageManager().getLaunchIntentForPackage(app.packageName);
                // A package with no launcher entry yields null, and the tap then does nothing.
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                // Open in Play Store
                openPlayStore(app.packageName);
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.category_open_error, app.name),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // Flag 0 asks for no extra details; NameNotFoundException is the only not-installed
            // signal.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openPlayStore(String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse("market://details?id=" + packageName));
            // The store app is pinned with setPackage; without it, ActivityNotFoundException leads
            // to the web page, and a failure there reaches openApp's catch and toast.
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // Play Store not installed, open in browser
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Finds each row's views by name once per inflated row; any may be null, which
     * onBindViewHolder checks before use.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView tvAppName;
        TextView tvAppDescription;
        ImageView ivAppIcon;
        ImageView ivLock;
        View btnOpen;
        View lockContainer;

        public AppViewHolder(View itemView) {
            super(itemView);
            tvAppName = itemView.findViewById(Res.id(itemView.getContext(), "tvAppName"));
            tvAppDescription = itemView.findViewById(Res.id(itemView.getContext(), "tvAppDescription"));
            ivAppIcon = itemView.findViewById(Res.id(itemView.getContext(), "ivAppIcon"));
            ivLock = itemView.findViewById(Res.id(itemView.getContext(), "ivLock"));
            btnOpen = itemView.findViewById(Res.id(itemView.getContext(), "btnOpen"));
            lockContainer = itemView.findViewById(Res.id(itemView.getContext(), "lockContainer"));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Apps Adapter
    // ─────────────────────────────────────────────────────────────────────────
    public class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> {
        /**
         * The item count follows this list's size.
         */
        private List<AppItem> apps;

        // Entry point used by the shared callback classes
        public static void dispatchAppClick(AppsAdapter adapter, AppItem app) {
            adapter.dispatchAppClick(app);
        }

        public AppsAdapter(List<AppItem> apps) {
            this.apps = apps;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout is looked up by name; attachToRoot is false because the RecyclerView
            // attaches rows itself.
            View view = getLayoutInflater().inflate(
                    Res.layout(CategoryDetailActivity.this, "row_category_app"), parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            AppItem app = apps.get(position);

            if (holder.tvAppName != null)
                holder.tvAppName.setText(app.name);
            if (holder.tvAppDescription != null)
                holder.tvAppDescription.setText(app.description);
            if (holder.ivAppIcon != null)
                holder.ivAppIcon.setImageResource(app.iconRes);

            // Subscription is read at bind time, so a row's lock shows the state from when it was
            // last bound.
            boolean hasPremium = prefs.hasActiveSubscription();
            boolean requiresPremium = app.requiresPremium;

            // Both branches set both views because holders are recycled and would otherwise keep
            // the previous row's visibility.
            if (holder.btnOpen != null && holder.lockContainer != null) {
                if (requiresPremium && !hasPremium) {
                    holder.btnOpen.setVisibility(View.GONE);
                    holder.lockContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.btnOpen.setVisibility(View.VISIBLE);
                    holder.lockContainer.setVisibility(View.GONE);
                }
            }

            // The listener is replaced on each bind so a recycled holder opens the app it now
            // shows; locked rows stay clickable and onAppClick sends them to the paywall.
            holder.itemView.setOnClickListener(v -> {
                // Without an animation manager the click goes straight to onAppClick.
                if (animationManager != null) {
                    animationManager.animateConnectButtonClick(holder.itemView, () -> {
                        onAppClick(app);
                    });
                } else {
                    onAppClick(app);
                }
            });
        }

        // Body of the Runnable the item click passes to animateConnectButtonClick. The static
        // entry point needs this instance method to reach the enclosing activity.
        private void dispatchAppClick(AppItem app) {
            onAppClick(app);
        }
    }
}

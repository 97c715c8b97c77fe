/*
 * Runs a WireGuard VPN as an Android foreground service. It is driven by start intents that
 * connect or disconnect. A connect request adds split-tunnel exclusions to the config text, parses
 * it, and brings the tunnel up through the Go backend on a worker thread. Disconnect takes the
 * tunnel down on another thread, and the service's monitor serializes the two. Each state change
 * is shown in three places: the notification, a "connected" flag saved in shared preferences and
 * read by isVpnConnected, and a local broadcast carrying a state string. While connected, a
 * main-thread loop checks the subscription every 30 seconds and disconnects when it has lapsed;
 * swipe-away without a subscription, revocation and destruction also take the tunnel down.
 */
package com.prisalio.app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisalio.app.R;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.SplitTunnelPrefs;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Binding hands out the service instance through VpnBinder, while connect and disconnect arrive
 * only as start intents handled in onStartCommand.
 */
public class WgVpnService extends VpnService {

    private static final String TAG = "WgVpnService";
    private static final String CHANNEL_ID = "vpn_channel";
    /**
     * Id of the ongoing status notification; the failure alert uses the next id, 1002, so it does
     * not replace the status notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Preferences file holding the connected flag, so other components can read the state through
     * isVpnConnected without binding.
     */
    private static final String VPN_STATE_PREFS = "vpn_state_prefs";
    private static final String KEY_IS_CONNECTED = "is_vpn_connected";

    public static final String ACTION_CONNECT = "com.myvpn.app.ACTION_CONNECT";
    public static final String ACTION_DISCONNECT = "com.myvpn.app.ACTION_DISCONNECT";
    public static final String ACTION_GET_STATS = "com.myvpn.app.ACTION_GET_STATS";
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_TUNNEL_NAME = "tunnel_name";
    public static final String EXTRA_STATE = "state";

    /**
     * State strings sent in the EXTRA_STATE extra of BROADCAST_VPN_STATE;
     * checkPremiumAndDisconnect also sends a fourth value, "premium_expired".
     */
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String BROADCAST_VPN_STATE = "com.myvpn.app.VPN_STATE_CHANGED";

    /**
     * Set on the calling thread in connect and cleared in connectInternal's finally block, so a
     * second connect during a bring-up is dropped rather than queued.
     */
    private boolean isConnecting = false;
    /**
     * These are reset to zero on connect and disconnect; connect also stamps lastUpdateTime with
     * the time the tunnel came up.
     */
    private long lastRxBytes = 0;
    private long lastTxBytes = 0;
    private long lastUpdateTime = 0;

    private final IBinder binder = new VpnBinder();
    private GoBackend backend;
    private SplitTunnelPrefs splitTunnelPrefs;
    /**
     * Read by connect, disconnect, statistics, destroy and the subscription check; it is set to
     * the new tunnel before the backend is asked to bring it up.
     */
    private VpnTunnel currentTunnel;
    private Handler premiumCheckHandler;
    private Runnable premiumCheckRunnable;

    public class VpnBinder extends Binder {
        public WgVpnService getService() {
            return WgVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        splitTunnelPrefs = new SplitTunnelPrefs(this);
        try {
            backend = new GoBackend(getApplicationContext());
        } catch (Exception e) {
            // GoBackend creation failed
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service; with no action to
        // run, the service asks not to be restarted again.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (ACTION_CONNECT.equals(action)) {
            String config = intent.getStringExtra(EXTRA_CONFIG);
            String tunnelName = intent.getStringExtra(EXTRA_TUNNEL_NAME);
            if (config != null && tunnelName != null) {
                // Ignore a connect request for the tunnel that is already current.
                VpnTunnel existing = currentTunnel;
                // Only the name is compared, so a new config under the same tunnel name does not
                // reconnect.
                if (existing != null && existing.getName().equals(tunnelName)) {
                    return START_STICKY;
                }
                // Entering the foreground before the worker thread starts keeps the connecting
                // notification visible; connectInternal later replaces its text under the same id.
                startForeground(NOTIFICATION_ID, createNotification(getString(R.string.vpn_service_connecting)));
                connect(tunnelName, config);
            }
        } else if (ACTION_DISCONNECT.equals(action)) {
            disconnect();
        }
        // Returned for connect, disconnect and any other action, including ACTION_GET_STATS, which
        // has no branch here.
        return START_STICKY;
    }

    private void connect(String tunnelName, String config) {
        if (isConnecting) return;
        isConnecting = true;
        // The saved flag is cleared and the subscription loop stopped before the worker starts, so
        // neither reports the old tunnel while the new one comes up.
        setVpnState(false);
        stopPremiumChecker();
        sendBroadcast(STATE_CONNECTING);

        // Bring-up runs on a new thread so onStartCommand returns at once.
        new Thread(() -> connectInternal(config, tunnelName)).start();
    }

    // Synchronized with disconnectInternal, so a disconnect asked for while the tunnel comes up
    // waits and then takes it down.
    private synchronized void connectInternal(String config, String tunnelName) {
        try {
            // Split-tunnel exclusions are inserted into the text before parsing, so the parsed
            // Config already carries them; a parse error goes to the failure branch below.
            Config wgConfig = Config.parse(new ByteArrayInputStream(applySplitTunneling(config).getBytes(StandardCharsets.UTF_8)));

            VpnTunnel existingTunnel = currentTunnel;
            // Any previous tunnel is taken down first, and failures there are ignored, so a broken
            // old tunnel does not block the new one.
            if (existingTunnel != null) {
              try {
                backend.setState(existingTunnel, Tunnel.State.DOWN, null);
              } catch (Exception e) {}
                currentTunnel = null;
            }

            currentTunnel = new VpnTunnel(tunnelName);

            // If GoBackend could not be created in onCreate, backend is null and this call throws
            // NullPointerException, which ends in the failure branch.
            backend.setState(currentTunnel, Tunnel.State.UP, wgConfig);

            updateNotification(String.format(getString(R.string.vpn_service_connected), tunnelName));

            lastRxBytes = 0L;
            lastTxBytes = 0L;
            lastUpdateTime = System.currentTimeMillis();

            setVpnState(true);
            // The subscription loop starts only after the tunnel is up; its first check runs on
            // the next pass of the main loop.
            startPremiumChecker();
            sendBroadcast(STATE_CONNECTED);

        } catch (Exception e) {
            // On failure the status notification shows failure text, the flag is cleared and
            // listeners are told the state is disconnected.
            updateNotification(getString(R.string.vpn_service_connection_failed));
            setVpnState(false);
            stopPremiumChecker();
            sendBroadcast(STATE_DISCONNECTED);

            // Show a separate alert notification with the failure detail.
            NotificationManager nm = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    ? getSystemService(NotificationManager.class)
                    : null;
            if (nm != null) {
                String detail = e.getMessage() != null ? e.getMessage() : getString(R.string.vpn_unknown_error);
                Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.vpn_connection_failed_title))
                        .setContentText(detail)
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setAutoCancel(true)
                        .build();
                // Auto-cancel makes this alert go away when tapped, independently of the status
                // notification.
                nm.notify(NOTIFICATION_ID + 1, n);
            }

            // Once no clients are bound, stopSelf leads to onDestroy, which tries to take down
            // whatever currentTunnel still holds.
            stopSelf();
        } finally {
            // Cleared in finally, so a later connect is accepted whether the bring-up succeeded or
            // threw.
            isConnecting = false;
        }
    }

    private void disconnect() {
        // Called from the notification action, swipe-away, revocation and the subscription loop;
        // each call starts its own thread.
        new Thread(() -> disconnectInternal()).start();
    }

    private synchronized void disconnectInternal() {
        try {
            // Both null checks make a repeated disconnect, or one after backend creation failed,
            // skip the backend call and only run the cleanup below.
            if (currentTunnel != null && backend != null) {
                backend.setState(currentTunnel, Tunnel.State.DOWN, null);
                currentTunnel = null;
            }

            lastRxBytes = 0L;
            lastTxBytes = 0L;
            lastUpdateTime = 0L;

        } catch (Exception e) {
            // Error disconnecting
        } finally {
            // This cleanup runs even if taking the tunnel down throws, so listeners and the saved
            // flag end at disconnected.
            setVpnState(false);
            stopPremiumChecker();
            sendBroadcast(STATE_DISCONNECTED);

            NotificationManager nm = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    ? getSystemService(NotificationManager.class)
                    : null;
            // cancelAll also removes a failure alert left by an earlier attempt, not only the
            // status notification.
            if (nm != null) nm.cancelAll();
            stopForeground(true);
            // Waits 200 ms on this worker thread before stopping the service; an interrupt only
            // cuts the wait short.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            stopSelf();
        }
    }

    public Statistics getStatistics() {
      // Copied to a local so that a concurrent disconnect nulling the field cannot change the
      // tunnel between the check and the call; callers get null when there is no tunnel, no
      // backend, or the backend throws.
      VpnTunnel tunnel = currentTunnel;
      if (tunnel != null && backend != null) {
        try {
          return backend.getStatistics(tunnel);
        } catch (Exception e) {
          return null;
        }
      }
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created once in onCreate; with IMPORTANCE_LOW notifications post without sound, and
            // both the status and failure notifications use this channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VPN Service", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("VPN connection status");
            channel.setShowBadge(false);
            NotificationManager nm = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    ? getSystemService(NotificationManager.class)
                    : null;
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    private Notification createNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping opens MainActivity in a fresh task; request codes 0 and 1 keep this
        // PendingIntent distinct from the disconnect one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent disconnectIntent = new Intent(this, WgVpnService.class);
        disconnectIntent.setAction(ACTION_DISCONNECT);
        // The disconnect button comes back to onStartCommand as ACTION_DISCONNECT.
        PendingIntent disconnectPi = PendingIntent.getService(this, 1, disconnectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.vpn_service_disconnect), disconnectPi);

        // Falls back to a system icon if setting the app's key icon throws.
        try {
            builder.setSmallIcon(R.drawable.ic_vpn_key);
        } catch (Exception e) {
            builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        }

        return builder.build();
    }

    private void updateNotification(String text) {
        NotificationManager nm = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                ? getSystemService(NotificationManager.class)
                : null;
        if (nm != null) {
            // Uses the same id as startForeground, so this rewrites the ongoing notification in
            // place.
            nm.notify(NOTIFICATION_ID, createNotification(text));
        }
    }

    /**
     * Reads the saved flag rather than the live tunnel, so it answers without binding; a null
     * context or any read error counts as disconnected.
     */
    public static boolean isVpnConnected(Context context) {
        if (context == null) return false;
        try {
            return context.getApplicationContext()
                    .getSharedPreferences(VPN_STATE_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_IS_CONNECTED, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background; errors
     * are swallowed.
     */
    private void setVpnState(boolean connected) {
        try {
            getApplicationContext()
                    .getSharedPreferences(VPN_STATE_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_IS_CONNECTED, connected)
                    .apply();
        } catch (Exception e) {}
    }

    private void sendBroadcast(String state) {
        try {
            Intent intent = new Intent(BROADCAST_VPN_STATE);
            intent.putExtra(EXTRA_STATE, state);
            // Local broadcasts reach only receivers registered in this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
          // Error sending broadcast
        }
    }

    // GoBackend builds the tunnel from the config alone, so bypassed apps go into its Interface.
    private String applySplitTunneling(String config) {
        Set<String> bypassedPackages = splitTunnelPrefs.getBypassedPackages();
        if (bypassedPackages.isEmpty()) return config;
        StringBuilder excluded = new StringBuilder();

        for (String packageName : bypassedPackages) {
            try {
                // getApplicationInfo throws for packages that are not installed, so those are
                // skipped; for example, with a.b installed and c.d removed, the added line reads
                // ExcludedApplications = a.b.
                getPackageManager().getApplicationInfo(packageName, 0);
                excluded.append(excluded.length() > 0 ? ", " : "").append(packageName);
            } catch (Exception e) {
              // Error adding disallowed application
            }
        }
        // The line goes after the first "[Interface]" header that ends in a bare newline; if no
        // package survived, or no such header exists, the text comes back unchanged.
        return excluded.length() == 0 ? config
                : config.replaceFirst("\\[Interface\\]\n", "[Interface]\nExcludedApplications = " + excluded + "\n");
    }

  public static Intent prepareVpn(Context context) {
    // Returns null when consent is already granted, otherwise an Intent the caller must launch so
    // the user can approve.
    return VpnService.prepare(context);
  }

    /**
     * Minimal Tunnel handed to GoBackend, which reports changes through onStateChange; state
     * starts DOWN, and each connect makes a new instance.
     */
    public static class VpnTunnel implements Tunnel {
        private final String name;
        private State state = State.DOWN;

        public VpnTunnel(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        public State getState() {
            return state;
        }

        @Override
        public void onStateChange(State newState) {
            this.state = newState;
        }
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread without the service monitor; clearing backend afterwards makes
        // getStatistics return null.
        if (backend != null && currentTunnel != null) {
            try {
                backend.setState(currentTunnel, Tunnel.State.DOWN, null);
            } catch (Exception e) {
              // Error on destroy
            }
        }
        currentTunnel = null;
        backend = null;
        // Clears the flag and reports disconnected even when disconnectInternal already did so.
        setVpnState(false);
        stopPremiumChecker();
        sendBroadcast(STATE_DISCONNECTED);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only drop the tunnel on swipe-away when there is no active subscription.
        try {
            Prefs prefs = new Prefs(getApplicationContext());
            if (!prefs.hasActiveSubscription()) {
                disconnect();
            }
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRevoke() {
        // The system calls this when VPN permission is withdrawn; the state is reported at once,
        // before the threaded disconnect finishes and reports it a second time.
        setVpnState(false);
        stopPremiumChecker();
        sendBroadcast(STATE_DISCONNECTED);
        disconnect();
        super.onRevoke();
    }

    private void startPremiumChecker() {
        if (premiumCheckHandler == null) {
            // Handler on the main looper, so each check runs on the UI thread.
            premiumCheckHandler = new Handler(Looper.getMainLooper());
        }

        // Each start stores a new runnable in the field, and stopPremiumChecker removes only the
        // one held there, which is why connect stops the loop before connectInternal starts it.
        premiumCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkPremiumAndDisconnect();
                // Reposts itself 30000 ms (30 s) after each check until it is removed.
                premiumCheckHandler.postDelayed(this, 30000);
            }
        };

        premiumCheckHandler.post(premiumCheckRunnable);
    }

    private void stopPremiumChecker() {
        if (premiumCheckHandler != null && premiumCheckRunnable != null) {
            premiumCheckHandler.removeCallbacks(premiumCheckRunnable);
        }
    }

    private void checkPremiumAndDisconnect() {
        try {
            Prefs prefs = new Prefs(this);
            boolean isPremium = prefs.hasActiveSubscription();

            // Disconnects when the subscription is gone and either a tunnel object exists or the
            // saved flag says connected.
            if (!isPremium && (currentTunnel != null || isVpnConnected(this))) {
                disconnect();
                Intent intent = new Intent(BROADCAST_VPN_STATE);
                // This value is not one of the STATE_ constants, and because disconnect runs on
                // another thread it may reach listeners before the disconnected broadcast.
                intent.putExtra(EXTRA_STATE, "premium_expired");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Error checking premium status
        }
    }
}

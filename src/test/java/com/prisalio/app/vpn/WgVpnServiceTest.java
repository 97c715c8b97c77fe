/*
 * Tests the WgVpnService lifecycle. Every state broadcast is recorded into states, in order. Tests
 * connect through a kept ServiceController using a wg-quick config built around the fixed peer
 * key, then check the broadcasts, notification 1001 (status) and 1002 (failure alert),
 * isVpnConnected and the statistics. Whether Prefs hold an unexpired premium decides if the
 * periodic checker keeps the tunnel or disconnects.
 */
package com.prisalio.app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisalio.app.TestBackend;
import com.prisalio.app.utils.Prefs;
import com.wireguard.android.backend.Statistics;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WgVpnServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the receiver's thread and read by the assertions. JUnit creates a new instance per
     * test, so the list starts empty every time.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * The single peer in every config; the statistics test and the malformed-key test both refer
     * to it.
     */
    private final Key peer = new KeyPair().getPublicKey();
    /**
     * Kept so later commands, such as a disconnect with start id 2, reach the same service
     * instance.
     */
    private ServiceController<WgVpnService> controller;

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getStringExtra(WgVpnService.EXTRA_STATE)); }
        }, new IntentFilter(WgVpnService.BROADCAST_VPN_STATE));
    }

    private String config() {
        WgConfig wg = new WgConfig();
        wg.interfacePrivateKey = new KeyPair().getPrivateKey().toBase64();
        wg.interfaceAddress = "10.66.66.2";
        wg.peerPublicKey = peer.toBase64();
        wg.endpoint = "vpn.example:51820";
        return wg.toWgQuick();
    }

    private static Intent intent(String action, String config, String name) {
        return new Intent(action).putExtra(WgVpnService.EXTRA_CONFIG, config).putExtra(WgVpnService.EXTRA_TUNNEL_NAME, name);
    }

    /**
     * Uses start id 1; the tunnel comes up asynchronously after this returns.
     */
    private WgVpnService start(String config) {
        controller = Robolectric.buildService(WgVpnService.class, intent(WgVpnService.ACTION_CONNECT, config, "home"))
                .create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Sets premium with an expiry one hour ahead so the checker keeps the tunnel, then waits for
     * the connected broadcast.
     */
    private WgVpnService connectSubscriber() {
        Prefs prefs = new Prefs(app);
        prefs.setPremium(true);
        prefs.setExpiry(System.currentTimeMillis() + 3_600_000L);
        WgVpnService service = start(config());
        assertTrue(TestBackend.waitFor(() -> states.contains(WgVpnService.STATE_CONNECTED)));
        return service;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * String.valueOf turns missing text into "null", so the equality check fails instead of
     * throwing.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The foreground notification is created with "Connecting...", and notification 1001 is later
     * updated with the tunnel name. Idling 65 s lets the checker run at 0, 30 and 60 s without any
     * state change.
     */
    @Test
    public void connectGoesForegroundAndSubscriberStaysConnected() {
        WgVpnService service = connectSubscriber();
        assertEquals("Connecting...", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Connected to home", text(notifications().getNotification(1001)));
        assertEquals(List.of("connecting", "connected"), states);
        assertTrue(WgVpnService.isVpnConnected(app));

        // The premium checker runs at once and every 30 s; a subscriber keeps the tunnel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        // A second connect for the same tunnel name is ignored, even with another config.
        controller.withIntent(intent(WgVpnService.ACTION_CONNECT, "garbage", "home")).startCommand(0, 2);
        // Idles the looper so anything the second command posted has run before the list is
        // checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connecting", "connected"), states);
        assertTrue(WgVpnService.isVpnConnected(app));
    }

    @Test
    public void malformedConfigReportsFailureAndStops() {
        // Replacing the peer key with invalid text makes the config fail to parse. The states must
        // go from connecting straight to disconnected, and the service must stop itself and show
        // both the status text and a separate alert.
        WgVpnService service = start(config().replace(peer.toBase64(), "not-a-key"));
        assertTrue(TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf() && states.contains("disconnected")));
        assertEquals(List.of("connecting", "disconnected"), states);
        assertFalse(WgVpnService.isVpnConnected(app));
        assertEquals("Connection failed", text(notifications().getNotification(1001)));
        Notification alert = notifications().getNotification(1002);
        assertEquals("VPN connection failed", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void disconnectIntentTearsDownAndStatisticsFollowTheTunnel() {
        WgVpnService service = connectSubscriber();
        // The binder hands back the running service. The same reference is checked after teardown
        // to show statistics become null once the tunnel is gone.
        WgVpnService bound = ((WgVpnService.VpnBinder) service.onBind(new Intent(app, WgVpnService.class))).getService();
        Statistics stats = bound.getStatistics();
        assertArrayEquals(new Key[]{peer}, stats.peers());

        controller.withIntent(new Intent(WgVpnService.ACTION_DISCONNECT)).startCommand(0, 2);
        assertTrue(TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", states.get(states.size() - 1));
        assertFalse(WgVpnService.isVpnConnected(app));
        // Both notifications must be gone after the disconnect.
        assertEquals(0, notifications().size());
        assertNull(bound.getStatistics());
    }

    /**
     * The disconnect arrives right after connect, before the tunnel is up. The tunnel may still
     * report connected, but it must then come down, and disconnected must be the final state.
     */
    @Test
    public void aDisconnectWhileTheTunnelComesUpTakesItDown() {
        Prefs prefs = new Prefs(app);
        prefs.setPremium(true);
        prefs.setExpiry(System.currentTimeMillis() + 3_600_000L);
        WgVpnService service = start(config());
        controller.withIntent(new Intent(WgVpnService.ACTION_DISCONNECT)).startCommand(0, 2);
        assertTrue(TestBackend.waitFor(() -> states.contains("connected") && shadowOf(service).isStoppedBySelf()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disconnected", states.get(states.size() - 1));
        assertNull(service.getStatistics());
        assertFalse(WgVpnService.isVpnConnected(app));
    }

    /**
     * No premium is set, so the checker treats this as a free user. The tunnel connects, then the
     * checker reports premium_expired and the service stops itself.
     */
    @Test
    public void premiumCheckerDisconnectsAFreeUser() {
        WgVpnService service = start(config());
        assertTrue(TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        shadowOf(Looper.getMainLooper()).idle();
        // The disconnect thread and the checker broadcast these two in either order.
        assertTrue(states.containsAll(List.of("connected", "premium_expired", "disconnected")));
        assertFalse(WgVpnService.isVpnConnected(app));
    }

    @Test
    public void revokeDisconnects() {
        WgVpnService service = connectSubscriber();
        // The connected flag must clear synchronously inside onRevoke, even though the teardown
        // finishes later.
        service.onRevoke();
        assertFalse(WgVpnService.isVpnConnected(app));
        // The tunnel goes down on the disconnect thread, which ends by cancelling the notifications.
        assertTrue(TestBackend.waitFor(() -> service.getStatistics() == null && notifications().size() == 0));
        assertEquals("disconnected", states.get(states.size() - 1));
    }
}

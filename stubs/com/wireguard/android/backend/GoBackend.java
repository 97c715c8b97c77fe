// Stand-in for com.wireguard.android.backend.GoBackend from com.wireguard.android:tunnel. The real
// backend needs Android's native libwg-go and a TUN device, so the build leaves its classes out.
// This one only records each tunnel's state and config; no packets flow through it.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.HashMap;
import java.util.Map;

public final class GoBackend {

    private final Map<Tunnel, Tunnel.State> states = new HashMap<>();
    private final Map<Tunnel, Config> configs = new HashMap<>();

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State current = states.getOrDefault(tunnel, Tunnel.State.DOWN);
        if (state == Tunnel.State.TOGGLE) {
            state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        // Each tunnel keeps its own state here, so several can be UP at once and VPN permission is
        // never checked, unlike the library's GoBackend, which takes the running tunnel down
        // before raising another and throws when the VPN is not authorized.
        if (state == Tunnel.State.UP) {
            // The real backend refuses to bring a tunnel up without a config.
            if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            configs.put(tunnel, config);
        } else {
            configs.remove(tunnel);
        }
        states.put(tunnel, state);
        if (state != current) tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) throws Exception {
        Statistics stats = new Statistics();
        Config config = configs.get(tunnel);
        if (states.get(tunnel) != Tunnel.State.UP || config == null) return stats;
        for (Peer peer : config.getPeers()) {
            // Zero bytes and no handshake (0): a stand-in carries no traffic.
            stats.add(peer.getPublicKey(), 0L, 0L, 0L);
        }
        return stats;
    }
}

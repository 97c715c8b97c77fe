package com.prisalio.app.vpn;

import android.text.TextUtils;

/**
 * WireGuard config holder used by {@link WgVpnService} to build the
 * wg-quick text for the WireGuard tunnel.
 *
 * Field semantics:
 *  - {@link #interfacePrivateKey} — this device's private key.
 *  - {@link #presharedKey}        — optional pre-shared key (may be empty).
 *  - {@link #interfaceAddress}    — the device's address inside the tunnel, e.g. "10.66.66.2/32".
 *  - {@link #dns}                 — DNS servers to use inside the tunnel, e.g. "1.1.1.1".
 *  - {@link #mtu}                 — tunnel MTU, e.g. 1280.
 *  - {@link #peerPublicKey}       — the WireGuard server's public key.
 *  - {@link #endpoint}            — server "host:port", e.g. "vpn.example:51820".
 *  - {@link #persistentKeepalive} — keepalive seconds, e.g. 25.
 */
public class WgConfig {

    public String interfacePrivateKey;
    public String presharedKey;
    public String interfaceAddress;
    public String dns;
    public int    mtu                 = 1280;
    public String peerPublicKey;
    public String endpoint;
    public int    persistentKeepalive = 25;

    /**
     * Build a standard wg-quick configuration string suitable for the
     * WireGuard backend. Routes all traffic
     * (0.0.0.0/0, ::/0) through the tunnel.
     */
    public String toWgQuick() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Interface]\n");
        if (!TextUtils.isEmpty(interfacePrivateKey)) {
            sb.append("PrivateKey = ").append(interfacePrivateKey).append('\n');
        }
        if (!TextUtils.isEmpty(interfaceAddress)) {
            // wg-quick accepts "addr/prefix"; default to /32 if only a host was given.
            String addr = interfaceAddress.contains("/") ? interfaceAddress : interfaceAddress + "/32";
            sb.append("Address = ").append(addr).append('\n');
        }
        if (!TextUtils.isEmpty(dns)) {
            sb.append("DNS = ").append(dns).append('\n');
        } else {
            // With no dns set, the Interface section still gets DNS 1.1.1.1.
            sb.append("DNS = 1.1.1.1\n");
        }
        // MTU and keepalive are ints and have no empty state, so both are always written,
        // including 0. The defaults are 1280 and 25 seconds.
        sb.append("MTU = ").append(mtu).append('\n');

        // A blank line separates the Interface section from the Peer section.
        sb.append('\n');
        sb.append("[Peer]\n");
        if (!TextUtils.isEmpty(peerPublicKey)) {
            sb.append("PublicKey = ").append(peerPublicKey).append('\n');
        }
        if (!TextUtils.isEmpty(presharedKey)) {
            sb.append("PresharedKey = ").append(presharedKey).append('\n');
        }
        // Route all IPv4 + IPv6 traffic through the tunnel.
        sb.append("AllowedIPs = 0.0.0.0/0, ::/0\n");
        if (!TextUtils.isEmpty(endpoint)) {
            sb.append("Endpoint = ").append(endpoint).append('\n');
        }
        sb.append("PersistentKeepalive = ").append(persistentKeepalive).append('\n');
        return sb.toString();
    }
}

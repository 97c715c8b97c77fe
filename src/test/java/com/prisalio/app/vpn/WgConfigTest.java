/*
 * Checks WgConfig.toWgQuick by parsing its text back with the WireGuard Config parser and
 * comparing each field. The parse helper feeds the text in as UTF-8 bytes.
 */
package com.prisalio.app.vpn;

import static org.junit.Assert.*;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WgConfigTest {

    private static Config parse(WgConfig wg) throws Exception {
        return Config.parse(new ByteArrayInputStream(wg.toWgQuick().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void wgQuickTextParsesIntoTheSameTunnel() throws Exception {
        KeyPair device = new KeyPair();
        KeyPair server = new KeyPair();
        String psk = new KeyPair().getPublicKey().toBase64();
        WgConfig wg = new WgConfig();
        wg.interfacePrivateKey = device.getPrivateKey().toBase64();
        wg.interfaceAddress = "10.66.66.2";
        wg.dns = "9.9.9.9";
        wg.mtu = 1420;
        wg.peerPublicKey = server.getPublicKey().toBase64();
        wg.presharedKey = psk;
        wg.endpoint = "vpn.example:51820";
        wg.persistentKeepalive = 15;

        Config config = parse(wg);
        Interface itf = config.getInterface();
        assertEquals(device.getPublicKey(), itf.getKeyPair().getPublicKey());
        assertEquals(Set.of(InetNetwork.parse("10.66.66.2/32")), itf.getAddresses());
        assertEquals(Set.of(InetAddress.getByName("9.9.9.9")), itf.getDnsServers());
        assertEquals(Integer.valueOf(1420), itf.getMtu().get());
        Peer peer = config.getPeers().get(0);
        assertEquals(1, config.getPeers().size());
        assertEquals(server.getPublicKey(), peer.getPublicKey());
        assertEquals(psk, peer.getPreSharedKey().get().toBase64());
        assertEquals("vpn.example:51820", peer.getEndpoint().get().toString());
        assertEquals(Integer.valueOf(15), peer.getPersistentKeepalive().get());
        assertEquals(Set.of(InetNetwork.parse("0.0.0.0/0"), InetNetwork.parse("::/0")), peer.getAllowedIps());
    }

    @Test
    public void emptyDnsFallsBackAndUnsetPresharedKeyIsLeftOut() throws Exception {
        WgConfig wg = new WgConfig();
        wg.interfacePrivateKey = new KeyPair().getPrivateKey().toBase64();
        wg.interfaceAddress = "10.7.0.5/24";
        wg.dns = "";
        wg.presharedKey = "";
        wg.peerPublicKey = new KeyPair().getPublicKey().toBase64();
        wg.endpoint = "vpn.example:51820";

        Config config = parse(wg);
        assertEquals(Set.of(InetNetwork.parse("10.7.0.5/24")), config.getInterface().getAddresses());
        assertEquals(Set.of(InetAddress.getByName("1.1.1.1")), config.getInterface().getDnsServers());
        assertFalse(config.getPeers().get(0).getPreSharedKey().isPresent());
    }
}

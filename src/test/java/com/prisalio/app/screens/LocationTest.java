/*
 * Robolectric tests for the location screen, which looks up the public IP's location over HTTP,
 * shows it, opens it as a geo: link in a maps app, and shows a privacy status based on the saved
 * connected server. The lookup address comes from the prisalio.ipapi.url system property. Tests
 * that need other replies point it at a local HttpServer built by answering and trigger the lookup
 * through refreshThrough. Both the property and the server outlive a test, so backend saves the
 * property and restore puts it back and stops the server. Refresh results are awaited either on
 * the city text or on a toast.
 */
package com.prisalio.app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.LocationActivity;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The current local HTTP server, null until answering runs; each call to answering stops the
     * previous one and replaces it.
     */
    private HttpServer ipService;
    /**
     * The property value saved before each test, restored afterwards so that later tests see the
     * usual lookup address.
     */
    private String lookupUrl;

    @Before
    public void backend() throws Exception {
        TestBackend.start();
        lookupUrl = System.getProperty("prisalio.ipapi.url");
    }

    @After
    public void restore() {
        System.setProperty("prisalio.ipapi.url", lookupUrl);
        if (ipService != null) ipService.stop(0);
    }

    private LocationActivity open() {
        return Robolectric.buildActivity(LocationActivity.class).setup().get();
    }

    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(Res.id(screen, id))).getText().toString();
    }

    private static void click(Activity screen, String id) {
        screen.findViewById(Res.id(screen, id)).performClick();
    }

    /** Taps refresh with the IP lookup pointed at this loopback port and waits for the toast. */
    private String refreshThrough(LocationActivity screen, int port) {
        // Set before the tap so that the lookup made by this refresh uses the given port.
        System.setProperty("prisalio.ipapi.url", "http://127.0.0.1:" + port + "/");
        // Clears earlier toasts so that the wait can only be satisfied by the toast from this
        // refresh.
        ShadowToast.reset();
        click(screen, "refresh_button");
        assertTrue(TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    /** A stand-in for the IP service that gives every request this reply. */
    private int answering(int status, String body) throws Exception {
        if (ipService != null) ipService.stop(0);
        // Binding to port 0 picks a free loopback port, which is returned to the caller; a backlog
        // of 0 leaves the queue size to the system.
        ipService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ipService.createContext("/", exchange -> {
            // The length comes from the encoded bytes, not the string length, so the declared
            // length matches what is written.
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        ipService.start();
        return ipService.getAddress().getPort();
    }

    @Test
    public void refreshShowsTheIpLocationAndOpensItInMaps() {
        LocationActivity screen = open();
        click(screen, "map_card");
        // Before any lookup, the map card only shows the not-available toast and starts nothing.
        assertEquals(app.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(screen, "refresh_button");
        assertTrue(TestBackend.waitFor(() -> text(screen, "city_text").equals("Frankfurt am Main")));
        // The IP line is a flag, two spaces, then the address.
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA  127.0.0.1", text(screen, "ip_text"));
        assertEquals("50.1109", text(screen, "latitude_text"));
        assertEquals("8.6821", text(screen, "longitude_text"));
        assertEquals("Hesse", text(screen, "region_text"));
        assertEquals("Germany", text(screen, "country_text"));

        click(screen, "map_card");
        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Coordinates use six decimals in both the geo part and the query label, so 50.1109
        // becomes 50.110900.
        assertEquals("geo:50.110900,8.682100?q=50.110900,8.682100(Frankfurt am Main)", maps.getDataString());
    }

    @Test
    public void theMapsLinkKeepsDotsInACommaLocaleAndNoMapsAppGivesAToast() {
        Locale locale = Locale.getDefault();
        // German uses a decimal comma, but the link must still use dots; the default is restored
        // in finally so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            LocationActivity screen = open();
            click(screen, "refresh_button");
            assertTrue(TestBackend.waitFor(() -> text(screen, "city_text").equals("Frankfurt am Main")));
            click(screen, "map_card");
            assertEquals("geo:50.110900,8.682100?q=50.110900,8.682100(Frankfurt am Main)",
                    shadowOf(app).getNextStartedActivity().getDataString());

            // With activity checks on, starting an intent that nothing resolves fails, and the
            // screen answers with the no-maps toast instead.
            shadowOf(app).checkActivities(true);   // no app on this device handles a geo: link
            click(screen, "map_card");
            assertEquals(app.getString(R.string.location_no_maps_app), ShadowToast.getTextOfLatestToast());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void privacyStatusFollowsTheConnectedServer() {
        LocationActivity screen = open();
        assertEquals("Not protected", text(screen, "privacy_title"));
        assertEquals("Your real IP address is visible", text(screen, "privacy_subtitle"));

        // Saving a connected server makes a newly opened screen show Protected; a new screen is
        // opened because the old one is not expected to change.
        new Prefs(app).setConnectedServer("1", "Frankfurt", "Germany");
        screen = open();
        assertEquals("Protected", text(screen, "privacy_title"));
        assertEquals("Your traffic goes through the VPN", text(screen, "privacy_subtitle"));
    }

    @Test
    public void aReplyWithoutIpAnErrorOrNoConnectionShowsAnErrorToast() throws Exception {
        LocationActivity screen = open();
        String error = app.getString(R.string.location_error);
        // A 200 reply whose body sets the error flag and a 500 reply that does carry an ip both
        // end in the same error toast.
        assertEquals(error, refreshThrough(screen, answering(200, "{\"error\": true, \"reason\": \"RateLimited\"}")));
        assertEquals(error, refreshThrough(screen, answering(500, "{\"ip\": \"10.0.0.1\"}")));
        assertEquals("", text(screen, "ip_text"));   // nothing was shown from either reply

        int closedPort;
        // Binding a free port and closing the socket right away leaves a port with nothing
        // listening, so the lookup cannot connect and gets the separate network-error toast.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(app.getString(R.string.location_network_error), refreshThrough(screen, closedPort));
    }
}

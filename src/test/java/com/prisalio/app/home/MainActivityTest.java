/*
 * Runs the home screen against the stub backend started in setUp and checks server choice, the
 * connect path with VPN consent, the shown connection state, banners, the special offer timing and
 * navigation. The VPN service is never really started: its start intents are read from the
 * application, its state changes are sent as local broadcasts, and its stored tunnel flag is
 * written directly into its preferences. premium() sets premium on both the backend and the app
 * preferences, because the two are kept in step by the app. Helpers wait on asynchronous network
 * replies with TestBackend.waitFor instead of fixed delays.
 */
package com.prisalio.app.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;

import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.CategoryDetailActivity;
import com.prisalio.app.activities.LocationActivity;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.MenuActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.activities.SpecialOfferActivity;
import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.vpn.WgVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected values of the flag view for the German, French and Japanese servers used in these
     * tests.
     */
    static final String DE = "\uD83C\uDDE9\uD83C\uDDEA", FR = "\uD83C\uDDEB\uD83C\uDDF7", JP = "\uD83C\uDDEF\uD83C\uDDF5";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
    }

    @Test
    public void showsAutoSelectedServerAsFastest() {
        // The auto-selected server is shown under a fixed name, with the flag of its country and a
        // numeric ping.
        MainActivity main = home();
        assertEquals("Fastest server", text(main, "selected_server"));
        assertEquals(DE, text(main, "server_flag"));
        assertTrue(text(main, "tvPing").matches("\\d+"));
    }

    @Test
    public void freeUserFallsBackToFreeServerWhenAutoSelectFailsOrIsPremium() throws Exception {
        try (FakeApi api = new FakeApi()) {
            // The list holds a premium server in Japan and a free one in France, while auto-select
            // gets no reply yet.
            api.replies.put("/api/servers", "{\"servers\":[" + server("9", "Japan", true) + "," + server("8", "France", false) + "]}");
            assertEquals(FR, text(home(), "server_flag"));   // auto-select answers 404

            // Even when auto-select answers, its server is premium, so a free user must still get
            // the free server in France.
            api.replies.put("/api/servers/auto-select", "{\"server\":" + server("9", "Japan", true) + "}");
            assertEquals(FR, text(home(), "server_flag"));

            premium();
            // With premium, the premium server from auto-select is kept.
            assertEquals(JP, text(home(), "server_flag"));
        }
    }

    @Test
    public void freeUserConnectOnlyOpensPaywall() {
        MainActivity main = home();
        // A free user's connect opens only the paywall: after a further second no other activity
        // and no service were started, and the state stays disconnected.
        click(main, "btnConnect");
        assertEquals(PaywallActivity.class.getName(), nextActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Disconnected", text(main, "tvStatus"));
    }

    @Test
    public void deniedVpnConsentShowsDialogWhoseButtonsAskAgainOrExplain() {
        premium();
        MainActivity main = home();
        click(main, "btnConnect");
        Intent consent = nextActivity();
        assertEquals("Connecting...", text(main, "tvStatus"));

        // Refusing the system VPN consent resets the state and shows a dialog.
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Disconnected", text(main, "tvStatus"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button asks for consent again and sets the state back to connecting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent again = nextActivity();
        assertEquals("Connecting...", text(main, "tvStatus"));

        shadowOf(main).receiveResult(again, Activity.RESULT_CANCELED, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestBackend.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.vpn_permission_denied_info))));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keyPairIsMadeOnceAndReusedOnReconnect() {
        premium();
        MainActivity main = home();
        SharedPreferences keys = app.getSharedPreferences("wireguard_keys", Context.MODE_PRIVATE);
        Intent first = connect(main);
        // The key store must hold two entries after the first connect; the copy is compared after
        // the second one.
        Map<String, ?> stored = new HashMap<>(keys.getAll());
        assertEquals(2, stored.size());

        broadcast(WgVpnService.STATE_DISCONNECTED);
        assertTrue(TestBackend.waitFor(() -> "Disconnected".equals(text(main, "tvStatus"))));
        Intent second = connect(main);
        // Reconnecting leaves the stored keys as they were and produces the same tunnel
        // configuration, so no new key pair was made.
        assertEquals(stored, keys.getAll());
        assertEquals(first.getStringExtra(WgVpnService.EXTRA_CONFIG), second.getStringExtra(WgVpnService.EXTRA_CONFIG));
    }

    @Test
    public void serviceStatesAreShownAndDurationTicksWhileConnected() {
        premium();
        MainActivity main = home();
        // Each state broadcast must update both the main status and the toggle status.
        for (String[] s : new String[][] {{WgVpnService.STATE_CONNECTING, "Connecting..."}, {WgVpnService.STATE_CONNECTED, "Connected"}}) {
            broadcast(s[0]);
            assertTrue(TestBackend.waitFor(() -> s[1].equals(text(main, "tvStatus")) && s[1].equals(text(main, "tvToggleStatus"))));
        }
        String shown = text(main, "tvDuration");
        // The duration must change from what was first shown and read between 00:01 and 00:09, so
        // it keeps counting while connected.
        assertTrue(TestBackend.waitFor(() -> text(main, "tvDuration").matches("00:0[1-9]") && !text(main, "tvDuration").equals(shown)));

        broadcast(WgVpnService.STATE_DISCONNECTED);
        assertTrue(TestBackend.waitFor(() -> "Disconnected".equals(text(main, "tvStatus")) && "Disconnected".equals(text(main, "tvToggleStatus"))));
        // Disconnecting resets the duration to 00:00.
        assertEquals("00:00", text(main, "tvDuration"));
    }

    @Test
    public void freeUsersBannerHidesWhileConnectedAndSubscribersGetNone() {
        // Ad unit ids must be saved before the screen opens, so the banner container gets an
        // AdView.
        AdsConfig.getInstance(app).saveSettings("banner-unit", "interstitial-unit", "rewarded-unit", "app-open-unit");
        MainActivity main = home();
        ViewGroup container = main.findViewById(Res.id(main, "banner_container"));
        View banner = container.getChildAt(0);
        assertTrue(banner instanceof AdView);
        broadcast(WgVpnService.STATE_CONNECTED);
        // The banner is hidden while connected and shown again after disconnecting.
        assertTrue(TestBackend.waitFor(() -> banner.getVisibility() == View.GONE));
        broadcast(WgVpnService.STATE_DISCONNECTED);
        assertTrue(TestBackend.waitFor(() -> banner.getVisibility() == View.VISIBLE));

        premium();
        MainActivity subscriber = home();
        // A subscriber's banner container stays empty.
        assertEquals(0, ((ViewGroup) subscriber.findViewById(Res.id(subscriber, "banner_container"))).getChildCount());
    }

    @Test
    public void disconnectStopsServiceAndUiResetsEvenWithoutBroadcast() {
        premium();
        serviceReportsConnected(true);
        MainActivity main = home();
        assertEquals("Connected", text(main, "tvStatus"));

        // When connected, connect sends a disconnect to the service, and the shown state does not
        // change until the service reports back.
        click(main, "btnConnect");
        Intent stop = nextService();
        assertEquals(WgVpnService.class.getName(), stop.getComponent().getClassName());
        assertEquals(WgVpnService.ACTION_DISCONNECT, stop.getAction());
        assertEquals("Connected", text(main, "tvStatus"));

        // Once the stored flag says disconnected, the screen resets both states even though no
        // broadcast is sent.
        serviceReportsConnected(false);   // the tunnel is down but no broadcast arrives
        assertTrue(TestBackend.waitFor(() -> "Disconnected".equals(text(main, "tvStatus")) && "Disconnected".equals(text(main, "tvToggleStatus"))));
    }

    @Test
    public void expiryCheckDisconnectsConnectedFreeUser() {
        // A free user with a tunnel still up gets it stopped on opening the screen, with the
        // expired subscription toast.
        serviceReportsConnected(true);
        MainActivity main = home();
        assertEquals(WgVpnService.ACTION_DISCONNECT, nextService().getAction());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.premium_subscription_expired)));
        assertTrue(TestBackend.waitFor(() -> "Disconnected".equals(text(main, "tvStatus"))));
    }

    @Test
    public void specialOfferOpensAfterDelayAtMostOncePerHour() throws Exception {
        long start = SystemClock.uptimeMillis();
        home();
        // The offer is looked for over up to 90 simulated seconds; it must not arrive before 30 s
        // have passed.
        Intent offer = firstActivityWithin(90);
        assertEquals(SpecialOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(SystemClock.uptimeMillis() - start >= 30_000);   // specialOfferShowAfterSeconds

        // A second home screen within the hour must schedule nothing, checked over 60 more
        // seconds.
        home();   // a new home screen within the hour schedules nothing
        assertNull(firstActivityWithin(60));
    }

    @Test
    public void cardsAndButtonsOpenTheirScreens() {
        MainActivity main = home();
        for (String c : new String[] {"streaming", "social", "browsers", "sports", "music", "games"}) {
            // View ids are "category" plus the capitalised name, for example "categoryStreaming",
            // and each card passes its lower-case id as category_id.
            click(main, "category" + Character.toUpperCase(c.charAt(0)) + c.substring(1));
            Intent i = nextActivity();
            assertEquals(CategoryDetailActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(c, i.getStringExtra("category_id"));
        }
        Object[][] buttons = {{"btnMenu", MenuActivity.class}, {"btn_drawer", MenuActivity.class},
                {"btnPremium", PaywallActivity.class}, {"btn_location", LocationActivity.class}};
        for (Object[] b : buttons) {
            click(main, (String) b[0]);
            // The button id is the assertion message, so a failure names the button that opened
            // the wrong screen.
            assertEquals(b[0].toString(), ((Class<?>) b[1]).getName(), nextActivity().getComponent().getClassName());
        }
    }

    // ---- helpers ----

    /** Premium as the splash stores it: the backend's grant and the app's Prefs. */
    private void premium() {
        // Premium lasts one hour from now, which the backend grant and the app preferences both
        // record.
        long until = System.currentTimeMillis() + 3_600_000L;
        backend.grantPremium(DeviceId.get(app), until);
        Prefs prefs = new Prefs(app);
        prefs.setPremium(true);
        prefs.setExpiry(until);
    }

    /** The tunnel state WgVpnService keeps for isVpnConnected. */
    private void serviceReportsConnected(boolean connected) {
        // commit() writes at once, so the next read of the flag already sees it.
        app.getSharedPreferences("vpn_state_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_vpn_connected", connected).commit();
    }

    /** The home screen after the auto-selected server arrived (notifications allowed earlier). */
    static MainActivity home() {
        // The notification permission is granted before the screen is built; the screen is then
        // returned only after the server flag has been filled from the backend.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestBackend.waitFor(() -> text(main, "server_flag").length() > 0));
        return main;
    }

    /** Runs the clock in one-second steps (letting network replies in) until an activity starts. */
    private Intent firstActivityWithin(int seconds) throws InterruptedException {
        // The main looper is idled one second at a time and checked after every step, so the first
        // started activity is caught near the second it starts.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            // A short real sleep lets network reply threads post their work before the next idle.
            Thread.sleep(20);
        }
        return null;
    }

    /** Taps connect, grants the VPN consent and returns the service start. */
    private Intent connect(MainActivity main) {
        click(main, "btnConnect");
        // Consent is granted by answering the consent activity with RESULT_OK, after which the
        // service start must carry the connect action.
        shadowOf(main).receiveResult(nextActivity(), Activity.RESULT_OK, null);
        Intent service = nextService();
        assertEquals(WgVpnService.ACTION_CONNECT, service.getAction());
        return service;
    }

    private void broadcast(String state) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(WgVpnService.BROADCAST_VPN_STATE).putExtra(WgVpnService.EXTRA_STATE, state));
    }

    private Intent nextActivity() {
        // A one-element array holds the intent, because the waited-for lambda cannot assign a
        // local variable.
        Intent[] next = new Intent[1];
        // Consumes the started activity, so each call returns a newer one than the last call.
        assertTrue(TestBackend.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        return next[0];
    }

    private Intent nextService() {
        Intent[] next = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null));
        return next[0];
    }

    static String text(Activity a, String id) {
        return ((TextView) a.findViewById(Res.id(a, id))).getText().toString();
    }

    static void click(Activity a, String id) {
        a.findViewById(Res.id(a, id)).performClick();
    }

    private static String server(String id, String country, boolean premium) {
        return "{\"id\":\"" + id + "\",\"name\":\"S" + id + "\",\"host\":\"127.0.0.1\",\"country\":\"" + country + "\",\"isPremium\":" + premium + "}";
    }
}

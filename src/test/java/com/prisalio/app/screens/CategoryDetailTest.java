/*
 * Robolectric tests for the category detail screen, which CategoryDetailActivity opens from a
 * category_id extra and fills with that category's title, icon and app rows. Locks, the connect
 * button text and what a row tap starts all depend on the Prefs premium state and on VPN state
 * sent through LocalBroadcastManager with WgVpnService's action and state extra. Taps that start
 * something are read through nextActivity, which waits because the start happens only once the
 * press animation ends. The tall-screen qualifier keeps every row laid out, so row can read rows
 * as RecyclerView children by index.
 */
package com.prisalio.app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.CategoryDetailActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.vpn.WgVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")   // tall enough for every app row to be laid out
public class CategoryDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void backend() throws Exception {
        TestBackend.start();
    }

    /**
     * Creates, starts and resumes the screen with the given category id; tests open it only after
     * setting Prefs, since the screen may read them at creation.
     */
    private CategoryDetailActivity open(String categoryId) {
        Intent intent = new Intent(app, CategoryDetailActivity.class).putExtra("category_id", categoryId);
        return Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();
    }

    /**
     * getChildAt takes a child index, not an adapter position; it matches the app order only while
     * every row is on screen and none has scrolled away, which the h2000dp qualifier secures.
     */
    private static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(Res.id(screen, "recyclerViewApps"))).getChildAt(position);
    }

    /**
     * The generic return lets callers assign the result to any View subtype without a cast; a
     * wrong type fails at that assignment with a ClassCastException.
     */
    private static <T extends View> T view(View parent, String id) {
        return parent.findViewById(Res.id(parent.getContext(), id));
    }

    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(Res.id(screen, id))).getText().toString();
    }

    /** Waits for the next activity the app starts (a tap runs when its press animation ends). */
    private Intent nextActivity() {
        // A one-slot array lets the lambda keep the intent it polled, because lambdas capture only
        // effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * Marks a subscriber with the premium flag and an expiry one hour ahead; tests call it before
     * open.
     */
    private void subscribe() {
        Prefs prefs = new Prefs(app);
        prefs.setPremium(true);
        prefs.setExpiry(System.currentTimeMillis() + 3_600_000L);
    }

    @Test
    public void showsTheCatalogueWithLocksAndSendsFreeUsersToThePaywall() {
        CategoryDetailActivity screen = open("browsers");
        assertEquals("Browsers", text(screen, "tvCategoryTitle"));
        // The subtitle is compared literally with its count of 4, so a change in the wording or in
        // this category's app count breaks it.
        assertEquals("4 uygulama mevcut", text(screen, "tvCategorySubtitle"));
        ImageView icon = screen.findViewById(Res.id(screen, "ivCategoryIcon"));
        // getCreatedFromResId reports which drawable resource the icon was set from.
        assertEquals(R.drawable.ic_category_browsers, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Row 0 is a free app, with an Open button and no lock; row 2 is locked for free users,
        // with Open hidden and the lock shown.
        View chrome = row(screen, 0), opera = row(screen, 2);
        assertEquals("Chrome", ((TextView) view(chrome, "tvAppName")).getText().toString());
        assertEquals(View.VISIBLE, view(chrome, "btnOpen").getVisibility());
        assertEquals(View.GONE, view(chrome, "lockContainer").getVisibility());
        assertEquals("Opera", ((TextView) view(opera, "tvAppName")).getText().toString());
        assertEquals(View.GONE, view(opera, "btnOpen").getVisibility());
        assertEquals(View.VISIBLE, view(opera, "lockContainer").getVisibility());
        assertEquals("Open with Premium", text(screen, "tvConnectButtonText"));

        // Both the connect button and a locked row send a free user to the paywall, and neither of
        // them brings the VPN up.
        screen.findViewById(Res.id(screen, "btnConnect")).performClick();
        assertEquals(PaywallActivity.class.getName(), nextActivity().getComponent().getClassName());
        opera.performClick();
        assertEquals(PaywallActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(WgVpnService.isVpnConnected(app));
    }

    @Test
    public void subscribersTapWhileDisconnectedConnectsThenOpensTheApp() {
        subscribe();
        CategoryDetailActivity screen = open("browsers");
        List<String> states = new ArrayList<>();
        // Records every state the service broadcasts, so the test can wait for the connected
        // state.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getStringExtra(WgVpnService.EXTRA_STATE)); }
        }, new IntentFilter(WgVpnService.BROADCAST_VPN_STATE));

        // With no install and no web address, this row can only end on its store page once the VPN
        // is up.
        row(screen, 1).performClick();   // Firefox: not installed, no web address
        // The first activity started is the VPN consent request; answering it with RESULT_OK and
        // no data stands for the user granting consent.
        shadowOf(screen).receiveResult(nextActivity(), Activity.RESULT_OK, null);   // VPN consent granted
        Intent[] service = new Intent[1];
        // After consent the screen starts WgVpnService with ACTION_CONNECT; Robolectric only
        // records started services, so the test builds the service from that intent and runs
        // startCommand itself.
        assertTrue(TestBackend.waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(WgVpnService.ACTION_CONNECT, service[0].getAction());
        Robolectric.buildService(WgVpnService.class, service[0]).create().startCommand(0, 1);

        // The connected broadcast switches the button to Disconnect and carries out the pending
        // row tap, which here is a store details link.
        assertTrue(TestBackend.waitFor(() -> states.contains(WgVpnService.STATE_CONNECTED)));
        assertEquals("Disconnect", text(screen, "tvConnectButtonText"));
        Intent[] store = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (store[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals("market://details?id=org.mozilla.firefox", store[0].getDataString());
    }

    @Test
    public void whileConnectedATapOpensTheWebPageOrTheInstalledApp() {
        subscribe();
        // Registers an installed package with a launcher activity, so the package manager can
        // resolve a launch intent for that row.
        ComponentName chromeMain = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(chromeMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(chromeMain, launcher);
        CategoryDetailActivity screen = open("browsers");
        // Sends the connected state directly instead of running the service, so taps open their
        // targets without any consent step.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(WgVpnService.BROADCAST_VPN_STATE)
                .putExtra(WgVpnService.EXTRA_STATE, WgVpnService.STATE_CONNECTED));

        row(screen, 3).performClick();   // DuckDuckGo opens in the browser
        Intent web = nextActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://duckduckgo.com", web.getDataString());
        row(screen, 0).performClick();   // Chrome is installed
        // An installed app is opened through its launcher component, not through a web or store
        // link.
        assertEquals(chromeMain, nextActivity().getComponent());
    }

    @Test
    public void anUnknownCategoryClosesTheScreen() {
        // An id that matches no category makes the screen finish during setup.
        assertTrue(open("unknown").isFinishing());
    }
}

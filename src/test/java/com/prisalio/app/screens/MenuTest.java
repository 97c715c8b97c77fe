/*
 * Robolectric tests for the menu screen: the device id and plan lines, the premium and
 * split-tunnel buttons, the rewarded-ad trial button, and the outward links. Each test sets its
 * state before open, through Prefs, AdsConfig settings and the raw SharedPreferences files the
 * menu reads. Taps are checked by the next activity that the application recorded. The rewarded
 * button is shown only when three things hold together: a saved rewarded unit, no VPN connection,
 * and fewer than three trials counted under today's date.
 */
package com.prisalio.app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisalio.app.R;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.MenuActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.activities.SplitTunnelActivity;
import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.vpn.WgVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MenuActivity open() {
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private static View view(Activity screen, String id) {
        return screen.findViewById(Res.id(screen, id));
    }

    private static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /**
     * Reads the recorded activity right after the click and returns null if none was started, so
     * it only suits taps that start something synchronously.
     */
    private Intent tap(Activity screen, String id) {
        view(screen, id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void freeUserSeesDeviceAndFreePlanAndGoesToThePaywall() {
        MenuActivity menu = open();
        // Only the first eight characters of the device id are shown, followed by an ellipsis.
        assertEquals("Device ID: " + DeviceId.get(app).substring(0, 8) + "...", text(menu, "tvDeviceId"));
        assertEquals("Free plan", text(menu, "tvPlan"));
        assertEquals(PaywallActivity.class.getName(), tap(menu, "btnGetPremium").getComponent().getClassName());
        // Split tunnelling is for subscribers only, so a free user's tap leads to the paywall.
        assertEquals(PaywallActivity.class.getName(), tap(menu, "btnSplitTunnel").getComponent().getClassName());
    }

    @Test
    public void subscriberSeesTheEndDateAndOpensSplitTunnel() {
        long until = System.currentTimeMillis() + 86_400_000L;
        Prefs prefs = new Prefs(app);
        prefs.setPremium(true);
        prefs.setExpiry(until);
        // A rewarded unit is saved so that the hidden button is shown to come from the
        // subscription and not from a missing unit.
        AdsConfig.getInstance(app).saveSettings(null, null, "rewarded-unit", null);
        MenuActivity menu = open();
        // The expected text uses the default locale and time zone with the same pattern, and an
        // expiry one day ahead.
        assertEquals("Premium until " + new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(until)),
                text(menu, "tvPlan"));
        assertEquals(View.GONE, view(menu, "btnGetPremium").getVisibility());
        assertEquals(View.GONE, view(menu, "btn_watch_ad_premium").getVisibility());
        assertEquals(SplitTunnelActivity.class.getName(), tap(menu, "btnSplitTunnel").getComponent().getClassName());
    }

    @Test
    public void rewardedTrialButtonNeedsAnAdIdNoVpnAndTodaysAllowance() {
        // No rewarded unit has been saved yet, so a freshly opened menu hides the button.
        assertEquals(View.GONE, view(open(), "btn_watch_ad_premium").getVisibility());   // no rewarded id

        AdsConfig.getInstance(app).saveSettings(null, null, "rewarded-unit", null);
        MenuActivity menu = open();
        View watchAd = view(menu, "btn_watch_ad_premium");
        assertEquals(View.VISIBLE, watchAd.getVisibility());
        watchAd.performClick();   // no ad ever loads here
        assertEquals(app.getString(R.string.menu_ad_not_ready), ShadowToast.getTextOfLatestToast());

        // Three trials were used today (e.g. from another menu): the tap is refused and the button hides.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        // The count is stored under rewarded_count_ followed by the date as yyyyMMdd in the US
        // locale; a value of 3 reaches the daily limit, which the menu must check again at tap
        // time.
        app.getSharedPreferences("rewarded_prefs", Context.MODE_PRIVATE).edit()
                .putInt("rewarded_count_" + today, 3).commit();
        watchAd.performClick();
        assertEquals(app.getString(R.string.menu_daily_limit_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, watchAd.getVisibility());
        // A menu opened while the limit is reached hides the button from the start.
        assertEquals(View.GONE, view(open(), "btn_watch_ad_premium").getVisibility());

        // A new day, but the VPN comes up while the menu is open: the button hides again.
        app.getSharedPreferences("rewarded_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the file resets today's count, so the button shows again.
        menu = open();
        assertEquals(View.VISIBLE, view(menu, "btn_watch_ad_premium").getVisibility());
        // The connected flag is written before the broadcast, so anything the menu reads when the
        // broadcast arrives already reports a connection.
        app.getSharedPreferences("vpn_state_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_vpn_connected", true).commit();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(WgVpnService.BROADCAST_VPN_STATE)
                .putExtra(WgVpnService.EXTRA_STATE, WgVpnService.STATE_CONNECTED));
        // Running the main looper lets the work queued by the broadcast finish before the
        // visibility check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(menu, "btn_watch_ad_premium").getVisibility());
    }

    @Test
    public void linksOpenPrivacyStoreShareMailAndHome() {
        MenuActivity menu = open();
        Intent privacy = tap(menu, "imgprivacy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://vendor.example/privacy.html", privacy.getDataString());
        assertEquals("market://details?id=com.prisalio.app", tap(menu, "imgrate").getDataString());

        // Share and mail both arrive wrapped in a chooser, with the real intent in EXTRA_INTENT.
        Intent share = tap(menu, "imgshare");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.prisalio.app"));
        Intent mail = tap(menu, "imgabout");
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto:help@vendor.example", sendTo.getDataString());

        // Without a store app the rating page opens on the web.
        shadowOf(app).checkActivities(true);
        // With activity checks on, the store link has no handler, so a ResolveInfo is registered
        // for the web link to make it the one that resolves.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.prisalio.app"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        assertEquals(web.getDataString(), tap(menu, "imgrate").getDataString());

        // Home starts MainActivity and also finishes the menu.
        assertEquals(MainActivity.class.getName(), tap(menu, "home").getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}

/*
 * Runs the whole subscriber connect path. Onboarding is marked done, consent is stored, and the
 * backend grants premium, so the splash routes to Main. Main loads a server, and tapping connect
 * triggers the system VPN consent request. Returning RESULT_OK for it makes Main start
 * WgVpnService with a wg-quick config. The test then runs that service itself and checks the state
 * broadcasts, the connected flag and the status label.
 */
package com.prisalio.app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.SplashActivity;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {

    @Test
    public void subscriberConnectsFromHomeThroughTheService() throws Exception {
        BackendServer backend = TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        new Prefs(app).setFirstLaunchCompleted();
        app.getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit();
        backend.grantPremium(DeviceId.get(app), System.currentTimeMillis() + 3_600_000L);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash has already saved the backend's subscription into Prefs by the time Main is
        // started.
        assertTrue(new Prefs(app).hasActiveSubscription());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        android.widget.TextView flag = main.findViewById(Res.id(main, "server_flag"));
        // A non-empty flag shows that Main has loaded its server before connect is tapped.
        assertTrue(TestBackend.waitFor(() -> flag.getText().length() > 0));

        // The receiver is registered before the tap so no state broadcast is missed.
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { states.add(i.getStringExtra(WgVpnService.EXTRA_STATE)); }
        }, new android.content.IntentFilter(WgVpnService.BROADCAST_VPN_STATE));

        main.findViewById(Res.id(main, "btnConnect")).performClick();
        // The system asks for VPN consent; the user grants it.
        Intent[] consent = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (consent[0] = shadowOf(app).getNextStartedActivity()) != null));
        // Answers the consent intent as if the user approved it, which lets Main go on to start
        // the service.
        shadowOf(main).receiveResult(consent[0], android.app.Activity.RESULT_OK, null);
        Intent[] service = new Intent[1];
        assertTrue(TestBackend.waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(WgVpnService.ACTION_CONNECT, service[0].getAction());
        assertTrue(service[0].getStringExtra(WgVpnService.EXTRA_CONFIG).contains("[Peer]"));

        // Robolectric records started services but does not run them, so the service is built from
        // the captured intent here.
        Robolectric.buildService(WgVpnService.class, service[0]).create().startCommand(0, 1);
        assertTrue(TestBackend.waitFor(() -> states.contains(WgVpnService.STATE_CONNECTED)));
        assertTrue(WgVpnService.isVpnConnected(app));
        android.widget.TextView status = main.findViewById(Res.id(main, "tvStatus"));
        // The label changes only after Main receives the connected state, so it is polled.
        assertTrue(TestBackend.waitFor(() -> "Connected".contentEquals(status.getText())));
    }
}

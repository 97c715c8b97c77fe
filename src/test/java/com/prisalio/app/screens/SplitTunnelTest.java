/*
 * Exercises the split-tunnel screen under Robolectric. Before each test, three user apps and one
 * system app are put into the shadow package manager. Each test opens SplitTunnelActivity and
 * waits for its worker-thread scan to fill the RecyclerView, then drives rows, the search box and
 * the apply button through helpers that look views up by resource name. Toggles are checked
 * against SplitTunnelPrefs and the count label. The last test starts WgVpnService and reads the
 * excluded applications from the config kept in the service's backend field.
 */
package com.prisalio.app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.R;
import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.SplitTunnelActivity;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.utils.SplitTunnelPrefs;
import com.prisalio.app.vpn.WgConfig;
import com.prisalio.app.vpn.WgVpnService;
import com.wireguard.config.Config;
import com.wireguard.crypto.KeyPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")   // every row laid out
public class SplitTunnelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one sees the same four packages. The system-flagged Dialer
     * never shows up in the expected lists. The lowercase "beta Notes" checks that sorting ignores
     * case: a plain case-sensitive sort would give Alpha, Gamma, beta, but the tests expect Alpha,
     * beta, Gamma.
     */
    @Before
    public void installApps() {
        install("com.beta.notes", "beta Notes", 0);
        install("com.alpha.chat", "Alpha Chat", 0);
        install("org.gamma.maps", "Gamma Maps", 0);
        install("com.vendor.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Builds only the fields the screen reads: the package name, the label it displays, and the
     * flags that separate system apps from user apps.
     */
    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * setup() runs the whole lifecycle up to visible, but the app list only arrives later from a
     * worker thread. The test fails here if no row ever appears within TestBackend.waitFor's
     * limit.
     */
    private SplitTunnelActivity open() {
        SplitTunnelActivity screen = Robolectric.buildActivity(SplitTunnelActivity.class).setup().get();
        assertTrue(TestBackend.waitFor(() -> list(screen).getChildCount() > 0));   // loaded on a worker thread
        return screen;
    }

    /**
     * Ids are resolved from their names through Res.id at run time, so these helpers need no
     * compile-time R constant for the screen's views.
     */
    private static RecyclerView list(SplitTunnelActivity screen) {
        return screen.findViewById(Res.id(screen, "appsRecyclerView"));
    }

    private static View view(View parent, String id) {
        return parent.findViewById(Res.id(parent.getContext(), id));
    }

    /**
     * Waits for any pending layout so the children reflect the latest filter, then reads only the
     * rows actually laid out; that is why the tall screen qualifier matters. The wait's result is
     * not asserted, so a layout that never settles just yields whatever rows exist.
     */
    private static List<String> shownNames(SplitTunnelActivity screen) {
        TestBackend.waitFor(() -> !list(screen).isLayoutRequested());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            names.add(((TextView) view(list(screen).getChildAt(i), "appName")).getText().toString());
        }
        return names;
    }

    private static String count(SplitTunnelActivity screen) {
        return ((TextView) screen.findViewById(Res.id(screen, "tvAppsCount"))).getText().toString();
    }

    /**
     * The row index counts visible children in sorted, filtered order, not positions in the full
     * app list.
     */
    private static void toggle(SplitTunnelActivity screen, int row) {
        view(list(screen).getChildAt(row), "appSwitch").performClick();
    }

    /**
     * Row 1 is "beta Notes" after sorting. Toggling it twice must store and then remove its
     * package. The label switches between the singular form "1 app bypasses" and the plural form
     * for zero.
     */
    @Test
    public void listsUserAppsSortedAndStoresEachToggle() {
        SplitTunnelActivity screen = open();
        assertEquals(List.of("Alpha Chat", "beta Notes", "Gamma Maps"), shownNames(screen));
        assertEquals("0 apps bypass the VPN", count(screen));

        toggle(screen, 1);
        assertEquals(Set.of("com.beta.notes"), new SplitTunnelPrefs(app).getBypassedPackages());
        assertEquals("1 app bypasses the VPN", count(screen));
        toggle(screen, 1);
        assertEquals(Set.of(), new SplitTunnelPrefs(app).getBypassedPackages());
        assertEquals("0 apps bypass the VPN", count(screen));
    }

    /**
     * Matching ignores case ("CHAT" finds "Alpha Chat") and also checks package names
     * ("org.gamma"). A whitespace-only query shows all three apps, so the query is treated as
     * empty after trimming.
     */
    @Test
    public void searchMatchesNameOrPackage() {
        SplitTunnelActivity screen = open();
        EditText search = screen.findViewById(Res.id(screen, "searchInput"));
        search.setText("CHAT");
        assertEquals(List.of("Alpha Chat"), shownNames(screen));
        search.setText("org.gamma");
        assertEquals(List.of("Gamma Maps"), shownNames(screen));
        search.setText(" ");
        assertEquals(3, shownNames(screen).size());
    }

    /**
     * Only create() has run when the text is typed, so the filter exists before any results. The
     * screen must apply it once the scan delivers, rather than showing the unfiltered list.
     */
    @Test
    public void aSearchTypedBeforeTheScanEndsAppliesToTheLoadedApps() {
        ActivityController<SplitTunnelActivity> controller = Robolectric.buildActivity(SplitTunnelActivity.class).create();
        SplitTunnelActivity screen = controller.get();
        EditText search = screen.findViewById(Res.id(screen, "searchInput"));
        search.setText("gamma");   // typed while the worker still scans
        controller.start().resume().visible();
        assertTrue(TestBackend.waitFor(() -> list(screen).getChildCount() > 0));
        assertEquals(List.of("Gamma Maps"), shownNames(screen));
    }

    /**
     * With nothing selected, apply only shows a toast and no dialog. After row 0 (Alpha Chat) is
     * toggled, the dialog lists it with a bullet. The main looper is idled after the positive
     * click so the posted work that opens the VPN settings intent has run.
     */
    @Test
    public void applyNeedsASelectionThenGuidesToTheVpnSettings() {
        SplitTunnelActivity screen = open();
        View apply = screen.findViewById(Res.id(screen, "btnApply"));
        apply.performClick();
        assertEquals(app.getString(R.string.split_tunnel_no_apps_selected), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        toggle(screen, 0);
        apply.performClick();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(guide).getMessage().toString().contains("• Alpha Chat"));
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Rows 0 and 1 bypass Alpha Chat and beta Notes, then beta Notes is uninstalled. The excluded
     * set must hold only com.alpha.chat, so the service drops stored packages that are no longer
     * installed. The expiry is one hour ahead (3,600,000 ms).
     */
    @Test
    public void theTunnelLeavesBypassedInstalledAppsOut() throws Exception {
        Prefs prefs = new Prefs(app);   // a subscriber, so the service keeps the tunnel up
        prefs.setPremium(true);
        prefs.setExpiry(System.currentTimeMillis() + 3_600_000L);
        SplitTunnelActivity screen = open();
        toggle(screen, 0);
        toggle(screen, 1);
        shadowOf(app.getPackageManager()).deletePackage("com.beta.notes");   // uninstalled since

        WgConfig cfg = new WgConfig();
        cfg.interfacePrivateKey = new KeyPair().getPrivateKey().toBase64();
        cfg.interfaceAddress = "10.66.1.2/32";
        cfg.peerPublicKey = new KeyPair().getPublicKey().toBase64();
        cfg.endpoint = "127.0.0.1:51820";
        Intent connect = new Intent(app, WgVpnService.class).setAction(WgVpnService.ACTION_CONNECT)
                .putExtra(WgVpnService.EXTRA_CONFIG, cfg.toWgQuick()).putExtra(WgVpnService.EXTRA_TUNNEL_NAME, "Frankfurt");
        WgVpnService service = Robolectric.buildService(WgVpnService.class, connect).create().startCommand(0, 1).get();
        assertTrue(TestBackend.waitFor(() -> WgVpnService.isVpnConnected(app)));

        // What the backend stand-in was handed to bring the tunnel up.
        Map<?, Config> configs = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "backend"), "configs");
        // Takes the first stored config because only one tunnel was brought up. The assertion
        // compares package names only, not their order.
        assertEquals(Set.of("com.alpha.chat"), configs.values().iterator().next().getInterface().getExcludedApplications());
    }
}

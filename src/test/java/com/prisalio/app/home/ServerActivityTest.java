/*
 * Robolectric tests for the server list screen, run against the backend that TestBackend.start
 * sets up before each test. Each test builds a ServerActivity and waits, through row, until the
 * RecyclerView has bound the wanted adapter position. It then checks the row texts, the
 * empty-state panel, or the result intent the screen sets when a row is tapped. Free users and
 * subscribers differ only by the Prefs premium flag and expiry written before a tap. One test
 * hands the picked result back to MainActivity to check that the home screen shows it. The click
 * and text helpers come from MainActivityTest.
 */
package com.prisalio.app.home;

import static com.prisalio.app.home.MainActivityTest.click;
import static com.prisalio.app.home.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.TestBackend;
import com.prisalio.app.activities.MainActivity;
import com.prisalio.app.activities.PaywallActivity;
import com.prisalio.app.activities.ServerActivity;
import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {
    /**
     * The Robolectric application, used through shadowOf(app) to read the activities the screen
     * starts and to build Prefs.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that every list load has a backend to answer it.
        TestBackend.start();
        // The interstitial unit the splash stores from the settings, so closing goes through the ad.
        AdsConfig.getInstance(app).saveSettings(null, "ca-app-pub-3940256099942544/1033173712", null, null);
    }

    @Test
    public void listsServersWithNameFlagCountryAndPing() {
        ServerActivity list = open();
        View first = row(list, 0);
        assertEquals("Frankfurt", rowText(first, "tvTitle"));
        assertEquals(MainActivityTest.DE, rowText(first, "tvFlag"));
        assertEquals("Germany", rowText(first, "tvCountry"));
        // The ping is only checked for its shape, digits followed by ms, because the test does not
        // fix its value.
        assertTrue(rowText(first, "tvPing").matches("\\d+ms"));
        // Once rows are present, the empty-state container must be GONE.
        assertEquals(View.GONE, list.findViewById(Res.id(list, "empty_state_container")).getVisibility());
    }

    @Test
    public void emptyListAndNetworkErrorShowEmptyStateWhoseRetryReloads() throws Exception {
        ServerActivity list;
        View empty;
        // The FakeApi replies apply only inside this block; the last retry, made after the block
        // has closed it, expects the normal list again.
        try (FakeApi api = new FakeApi()) {
            // An empty servers array is a successful reply with no rows, so the panel must show
            // the no-servers text and not the error text.
            api.replies.put("/api/servers", "{\"servers\":[]}");
            // Built directly rather than through open, because open waits for row 0, which never
            // appears here.
            list = Robolectric.buildActivity(ServerActivity.class).setup().get();
            empty = list.findViewById(Res.id(list, "empty_state_container"));
            // The panel only turns visible once the load has finished, so the test waits for it
            // instead of reading it at once.
            assertTrue(TestBackend.waitFor(() -> empty.getVisibility() == View.VISIBLE));
            assertTrue(text(list, "empty_state_text").startsWith("No servers available"));

            // After down, requests fail, so the retry tap reaches the error branch, which uses the
            // same container with the Connection Error text.
            api.down();
            click(list, "retry_button");
            assertTrue(TestBackend.waitFor(() -> text(list, "empty_state_text").startsWith("Connection Error")));
            assertEquals(View.VISIBLE, empty.getVisibility());
        }
        click(list, "retry_button");   // the network is back
        // rowText goes through row, which waits for position 0 to be bound, so the reload needs no
        // separate wait.
        assertEquals("Frankfurt", rowText(row(list, 0), "tvTitle"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void premiumServerTappedByFreeUserOpensPaywallAndListStays() {
        ServerActivity list = open();
        row(list, 2).performClick();   // New York, premium
        // A free user's tap starts PaywallActivity and leaves the list open to come back to.
        assertEquals(PaywallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(list.isFinishing());

        long until = System.currentTimeMillis() + 3_600_000L;   // a subscriber may pick it
        Prefs prefs = new Prefs(app);
        prefs.setPremium(true);
        prefs.setExpiry(until);
        // The same activity is tapped again after Prefs changed, so premium is read at tap time
        // and not when the list was created.
        row(list, 2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The server id comes back as a String extra, here "3" for the third row.
        assertEquals("3", shadowOf(list).getResultIntent().getStringExtra("server_id"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void pickedFreeServerReturnsToHomeWhichShowsIt() {
        MainActivity main = MainActivityTest.home();
        click(main, "btnSelectServer");
        Intent[] open = new Intent[1];
        // A one-slot array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        assertTrue(TestBackend.waitFor(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null));
        // The list is built from the intent home started, so the result can later be delivered
        // back against that same request.
        ServerActivity list = Robolectric.buildActivity(ServerActivity.class, open[0]).setup().get();

        row(list, 1).performClick();   // Amsterdam
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("2", result.getStringExtra("server_id"));
        // The result carries the endpoint and public key besides the id, so home can use them
        // without fetching the list again.
        assertEquals("127.0.0.1:51821", result.getStringExtra("server_endpoint"));
        assertEquals("zI8/c/wR2YMQD4rtthTxJZ/tJihHXZToUg+NrFGz9Xc=", result.getStringExtra("server_public_key"));

        // receiveResult needs the intent home started so that the result matches the pending
        // request; home then shows the server name and flag.
        shadowOf(main).receiveResult(open[0], Activity.RESULT_OK, result);
        assertEquals("Amsterdam", text(main, "selected_server"));
        assertEquals("\uD83C\uDDF3\uD83C\uDDF1", text(main, "server_flag"));
    }

    @Test
    public void closingFreeUsersListGoesThroughInterstitialAndCloses() {
        ServerActivity list = open();
        // Both ways out, system back and the finish_activity button, must finish the screen even
        // with the interstitial unit from setUp configured.
        list.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(list.isFinishing());

        // A fresh activity is needed because the first one is already finishing.
        ServerActivity other = open();
        click(other, "finish_activity");
        assertTrue(other.isFinishing());
    }

    /**
     * Waits for row 0 so that every test starts with the list loaded.
     */
    private ServerActivity open() {
        ServerActivity list = Robolectric.buildActivity(ServerActivity.class).setup().get();
        row(list, 0);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null until the position is bound, hence the wait;
     * the test fails if it never binds.
     */
    private static View row(ServerActivity list, int position) {
        RecyclerView rv = list.findViewById(Res.id(list, "regions_recycler_view"));
        assertTrue(TestBackend.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(View row, String id) {
        return ((TextView) row.findViewById(Res.id(row.getContext(), id))).getText().toString();
    }
}

/*
 * Lists servers fetched from the API for this device and returns the chosen one to the calling
 * activity as a result. onCreate wires the views and back handling, then loadServers switches
 * between a progress bar, the list and an empty-state message with a retry button. Each loaded
 * server gets a ping value from PingUtils, cached by id. The nested adapter shows the name, a flag
 * built from the country name, the country or host, and the ping. Tapping a premium server without
 * a subscription opens the paywall; otherwise the server's fields go back in the result intent,
 * and the overridden finish may first show an interstitial to non-subscribers.
 */
package com.prisalio.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.ads.AdsConfig;
import com.prisalio.app.ads.AdsManager;
import com.prisalio.app.model.ServerItem;
import com.prisalio.app.model.ServersResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.DeviceId;
import com.prisalio.app.utils.PingUtils;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerActivity extends AppCompatActivity {

    private static final String TAG = "ServerActivity";

    private RecyclerView rv;
    private ProgressBar progress;
    private View emptyStateContainer;
    private TextView emptyStateText;

    private Button retryButton;

    /**
     * Backing list for the adapter; it is replaced in full on each successful load and read by
     * position in onBindViewHolder.
     */
    private final List<ServerItem> data = new ArrayList<>();

    /**
     * Ping per server id, filled only for ids not yet present, so a server keeps its first value
     * across retries while this activity lives.
     */
    private final Map<String, Integer> pingCache = new HashMap<>();

    private ServerAdapter adapter;
    /**
     * Created in onCreate before the first load; finish and the adapter's click handler read
     * subscription state from it.
     */
    private Prefs prefs;

    // Entry points used by the shared callback classes
    public static void onFinishClicked(ServerActivity activity, View view) {
        // Goes through the overridden finish, so an interstitial may show first; the fade
        // transition is requested right away either way.
        activity.finish();
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void onRetryClicked(ServerActivity activity, View view) {
        activity.loadServers();
    }

    public static void finishWithTransition(ServerActivity activity) {
        activity.finishWithTransition();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(this, "activity_server"));

        // Initialize views
        rv = findViewById(Res.id(this, "regions_recycler_view"));
        progress = findViewById(Res.id(this, "regions_progress"));
        emptyStateContainer = findViewById(Res.id(this, "empty_state_container"));
        emptyStateText = findViewById(Res.id(this, "empty_state_text"));
        retryButton = findViewById(Res.id(this, "retry_button"));

        View backBtn = findViewById(Res.id(this, "finish_activity"));
        // The back button and system back both call the overridden finish, so they share its
        // interstitial check.
        if (backBtn != null) backBtn.setOnClickListener(view -> {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        if (rv != null) {
            rv.setLayoutManager(new LinearLayoutManager(this));
        }
        if (retryButton != null) {
            retryButton.setOnClickListener(view -> loadServers());
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        prefs = new Prefs(this);
        loadServers();
    }

    // Non-subscribers may see an interstitial before the screen closes
    @Override
    public void finish(){
        // When an ad can be shown, closing is handed to AdsManager with finishWithTransition as
        // its callback, and this call returns without finishing; that callback calls super.finish,
        // so it does not re-enter this check.
        if (!prefs.hasActiveSubscription() && AdsConfig.getInstance(this).canShowInterstitial()) {
            AdsManager.showInterstitial(this, this::finishWithTransition);
            return;
        }
        super.finish();
    }

    // Closes without the interstitial check; the ad callback ends here.
    private void finishWithTransition() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void loadServers() {
        ApiService api = ApiClient.get().create(ApiService.class);
        // The request carries the device id taken from DeviceId.
        Call<ServersResponse> call = api.getServers(DeviceId.get(this));
        // Only progress shows while the request runs; the list and empty state stay hidden until a
        // callback decides which one to reveal.
        if (progress != null) progress.setVisibility(View.VISIBLE);
        if (emptyStateContainer != null) emptyStateContainer.setVisibility(View.GONE);
        if (rv != null) rv.setVisibility(View.GONE);
        call.enqueue(new Callback<ServersResponse>() {
            @Override public void onResponse(Call<ServersResponse> call, Response<ServersResponse> resp) {
                if (progress != null) progress.setVisibility(View.GONE);
                // An empty server list is handled like a failed or bodiless response: all of them
                // show the "No servers available" state instead of an empty list.
                if (resp.isSuccessful() && resp.body() != null && resp.body().servers != null && !resp.body().servers.isEmpty()) {
                    data.clear();
                    data.addAll(resp.body().servers);
                    // bindList runs first so the adapter exists when generateFakePings calls
                    // notifyDataSetChanged.
                    bindList();
                    generateFakePings();
                    if (rv != null) rv.setVisibility(View.VISIBLE);
                    if (emptyStateContainer != null) emptyStateContainer.setVisibility(View.GONE);
                } else {
                    showEmptyState("No servers available", "Please try again later or contact support.");
                }
            }
            @Override public void onFailure(Call<ServersResponse> call, Throwable t) {
                if (progress != null) progress.setVisibility(View.GONE);
                // Network or parsing failures end in the connection-error state, and the retry
                // button calls loadServers again.
                showEmptyState("Connection Error", "Failed to load servers. Please check your internet connection and try again.");
            }
        });
    }

    private void showEmptyState(String title, String message) {
        if (emptyStateContainer != null) emptyStateContainer.setVisibility(View.VISIBLE);
        // The title and message share one TextView, separated by a blank line.
        if (emptyStateText != null) emptyStateText.setText(title + "\n\n" + message);
        if (rv != null) rv.setVisibility(View.GONE);
    }

    private void bindList() {
        if (rv == null) return;
        // A fresh adapter on each successful load; it reads data and pingCache straight from the
        // activity.
        adapter = new ServerAdapter();
        rv.setAdapter(adapter);
        if (rv.getVisibility() != View.VISIBLE) {
            rv.setVisibility(View.VISIBLE);
        }
    }

    private void generateFakePings() {
        for (ServerItem item : data) {
            // Existing entries are kept, so only servers new since the last load get a value from
            // PingUtils.
            if (!pingCache.containsKey(item.id)) {
                int simulatedPing = PingUtils.getSimulatedPing(item.id, item.isPremium);
                pingCache.put(item.id, simulatedPing);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private String getFlagEmoji(String countryCode) {
        // Returns the same fallback string for every input that cannot become a two-letter flag:
        // null, blank, wrong length, non-letters, or an exception.
        if (countryCode == null || countryCode.trim().isEmpty()) return "\u00f0\u0178\u0152\u0090";

        String code = countryCode.trim().toUpperCase();

        if (code.length() != 2) return "\u00f0\u0178\u0152\u0090";

        try {
            // Validate country code
            if (!code.matches("[A-Z]{2}")) return "\u00f0\u0178\u0152\u0090";

            // Maps 'A'..'Z' onto the Unicode regional indicator symbols 0x1F1E6..0x1F1FF; for
            // example, "de" becomes "DE", 'D' is 0x44, so 0x44 - 0x41 + 0x1F1E6 = 0x1F1E9, and 'E'
            // gives 0x1F1EA.
            int first = Character.codePointAt(code, 0) - 0x41 + 0x1F1E6;
            int second = Character.codePointAt(code, 1) - 0x41 + 0x1F1E6;

            // Validate the resulting code points
            if (first < 0x1F1E6 || first > 0x1F1FF || second < 0x1F1E6 || second > 0x1F1FF) {
                return "\u00f0\u0178\u0152\u0090";
            }

            // Each code point lies above the Basic Multilingual Plane, so toChars yields a
            // surrogate pair; two regional indicators side by side render as a flag where the font
            // supports it.
            return new String(Character.toChars(first)) + new String(Character.toChars(second));
        } catch (Exception e) {
            return "\u00f0\u0178\u0152\u0090";
        }
    }

    private String guessCountryCode(String countryName) {
        if (countryName == null || countryName.trim().isEmpty()) return null;

        // Simple country name to code mapping for common countries
        HashMap<String, String> countryToCode = new HashMap<>();
        // A lookup table of 20 lower-case names, rebuilt on every call, which means once per bound
        // row.
        countryToCode.put("united states", "US");
        countryToCode.put("united kingdom", "GB");
        countryToCode.put("germany", "DE");
        countryToCode.put("france", "FR");
        countryToCode.put("netherlands", "NL");
        countryToCode.put("canada", "CA");
        countryToCode.put("australia", "AU");
        countryToCode.put("japan", "JP");
        countryToCode.put("singapore", "SG");
        countryToCode.put("turkey", "TR");
        countryToCode.put("finland", "FI");
        countryToCode.put("spain", "ES");
        countryToCode.put("italy", "IT");
        countryToCode.put("poland", "PL");
        countryToCode.put("sweden", "SE");
        countryToCode.put("norway", "NO");
        countryToCode.put("denmark", "DK");
        countryToCode.put("india", "IN");
        countryToCode.put("brazil", "BR");
        countryToCode.put("mexico", "MX");

        try {
            // The name is lower-cased and trimmed before lookup, so " Germany " finds "DE"; any
            // unmapped name yields null and the row gets the fallback flag.
            return countryToCode.get(countryName.toLowerCase().trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An inner, non-static adapter, so it can read data, pingCache and prefs of the enclosing
     * activity.
     */
    public class ServerAdapter extends RecyclerView.Adapter<ServerVH> {
        // Entry point used by the shared callback classes
        public static void onItemClicked(ServerAdapter adapter, ServerItem item, View v) {
            adapter.onItemClicked(item, v);
        }

        @Override public int getItemCount() {
            return data.size();
        }

        @Override public ServerVH onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout is looked up by name through Res; attachToRoot false lets the
            // RecyclerView add the row itself.
            View v = getLayoutInflater().inflate(Res.layout(ServerActivity.this, "row_location"), parent, false);
            return new ServerVH(v);
        }

        @Override public void onBindViewHolder(ServerVH holder, int position) {
            ServerItem item = data.get(position);

            if (holder.title != null) holder.title.setText(item.name);

            // Set flag immediately
            if (holder.flag != null) {
                // The flag comes from the country name, not a code field; unknown names fall
                // through to the fallback string.
                String countryCode = guessCountryCode(item.country);
                if (countryCode != null) {
                    holder.flag.setText(getFlagEmoji(countryCode));
                } else {
                    holder.flag.setText("\u00f0\u0178\u0152\u0090");
                }
            }

            // A null country shows the host instead.
            if (holder.country != null) holder.country.setText(item.country == null ? item.host : item.country);

            Integer ping = pingCache.get(item.id);
            // If the row lacks either the ping view or its separator, the ping part is left
            // untouched.
            if (holder.ping != null && holder.pingSeparator != null) {
                // The ping and separator show only for a cached value above zero; otherwise both
                // are hidden, which also clears values left on a recycled row.
                if (ping != null && ping > 0) {
                    holder.ping.setVisibility(View.VISIBLE);
                    holder.pingSeparator.setVisibility(View.VISIBLE);
                    holder.ping.setText(ping + "ms");
                    int pingColor = PingUtils.getPingColor(ping);
                    holder.ping.setTextColor(pingColor);
                } else {
                    holder.ping.setVisibility(View.GONE);
                    holder.pingSeparator.setVisibility(View.GONE);
                }
            }

            // Rebound on every bind so a recycled row always acts on the item now at its position.
            holder.itemView.setOnClickListener(v -> onItemClicked(item, v));
        }

        private void onItemClicked(ServerItem item, View v) {
            // Premium servers need an active subscription; without one the paywall opens and this
            // screen stays open with no result set.
            if (item.isPremium && !prefs.hasActiveSubscription()) {
                Intent it = new Intent(ServerActivity.this, PaywallActivity.class);
                startActivity(it);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return;
            }
            selectServer(item);
        }
    }

    private void selectServer(ServerItem item) {
        // This local Intent shadows the data field and only carries the result extras.
        Intent data = new Intent();
        data.putExtra("server_id", item.id);
        data.putExtra("server_name", item.name);
        data.putExtra("server_host", item.host);
        data.putExtra("server_public_key", item.publicKey);
        data.putExtra("server_endpoint", item.endpoint);
        data.putExtra("server_country", item.country);
        // The result is set before finish, so it is still delivered if finish first shows an
        // interstitial and closes through finishWithTransition.
        setResult(Activity.RESULT_OK, data);
        Toast.makeText(this, item.name, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * A static holder whose fields can each be null when the row layout lacks that id, which is
     * why onBindViewHolder checks every one.
     */
    public static class ServerVH extends RecyclerView.ViewHolder {
        TextView title;
        TextView country;
        TextView ping;
        TextView flag;
        TextView pingSeparator;

        public ServerVH(View v) {
            super(v);
            title = v.findViewById(Res.id(v.getContext(), "tvTitle"));
            country = v.findViewById(Res.id(v.getContext(), "tvCountry"));
            ping = v.findViewById(Res.id(v.getContext(), "tvPing"));
            flag = v.findViewById(Res.id(v.getContext(), "tvFlag"));
            pingSeparator = v.findViewById(Res.id(v.getContext(), "tvPingSeparator"));
        }
    }
}

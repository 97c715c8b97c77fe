/*
 * Lets the user mark installed apps in a stored bypass set. A single background thread reads the
 * package list, keeps non-system apps other than this one, marks those already in the stored set
 * and sorts them by name; the result is appended to allApps on the main thread. filterApps copies
 * matching entries into filteredApps, which the RecyclerView adapter renders. Flipping a row's
 * switch updates both the in-memory flag and SplitTunnelPrefs, and the apply button only shows a
 * summary dialog that can open the system VPN settings.
 */
package com.prisalio.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prisalio.app.R;
import com.prisalio.app.model.AppInfo;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;
import com.prisalio.app.utils.SplitTunnelPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplitTunnelActivity extends AppCompatActivity {

    private static final String TAG = "SplitTunnelActivity";

    private RecyclerView recyclerView;

    private EditText searchInput;
    private ProgressBar progressBar;

    private TextView tvAppsCount;
    /**
     * Every loaded app, in name order; filteredApps holds the subset matching the search and is
     * what the adapter indexes.
     */
    private final List<AppInfo> allApps = new ArrayList<>();
    private final List<AppInfo> filteredApps = new ArrayList<>();

    /**
     * Holds the persisted bypass set; AppInfo.isBypassed mirrors it for the loaded apps.
     */
    private SplitTunnelPrefs prefs;

    private Prefs userPrefs;

    private AppsAdapter adapter;
    /**
     * Single-thread executor, so app loading runs off the UI thread one job at a time; shut down
     * in onDestroy.
     */
    private ExecutorService executorService;

    // Entry points used by the shared callback classes
    public static void invokeFinishLoad(SplitTunnelActivity activity) {
        activity.finishLoad();
    }

    public static void invokeShowProgress(SplitTunnelActivity activity) {
        activity.showProgress();
    }

    public static void invokeLoadInstalledApps(SplitTunnelActivity activity) {
        activity.loadInstalledApps();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name through Res; most later view uses are
        // null-checked.
        setContentView(Res.layout(this, "activity_split_tunnel"));

        prefs = new SplitTunnelPrefs(this);

        userPrefs = new Prefs(this);

        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }

        // Back press finishes with the same fade used by the on-screen back button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Views must exist before loadApps, which reads progressBar.
        initViews();
        loadApps();
    }

    private void initViews() {
        recyclerView = findViewById(Res.id(this, "appsRecyclerView"));
        progressBar = findViewById(Res.id(this, "progressBar"));
        tvAppsCount = findViewById(Res.id(this, "tvAppsCount"));
        searchInput = findViewById(Res.id(this, "searchInput"));

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        View backBtn = findViewById(Res.id(this, "finish_activity"));
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });
        }

        View applyButton = findViewById(Res.id(this, "btnApply"));
        if (applyButton != null) {
            applyButton.setOnClickListener(v -> {
                showSystemSettingsGuide();
            });
        }

        if (searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke against the full list.
                    filterApps(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    // Shows the loading indicator
    private void showProgress() {
        // Not null-checked here; loadApps only posts it when progressBar exists.
        progressBar.setVisibility(View.VISIBLE);
    }

    // Hides the loading indicator and shows the loaded apps that match the current search
    private void finishLoad() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        // Reapplies the current search so text typed while loading still filters the new list; a
        // null query shows everything.
        filterApps(searchInput != null ? searchInput.getText().toString() : null);
        // filterApps runs before a new adapter exists, so it only notifies a previous one; the
        // fresh adapter then reads filteredApps directly.
        setupAdapter();
        updateCounter();


    }

    private void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        // Runs on the executor thread, keeping every PackageManager call here off the UI thread.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        Set<String> bypassedPackages = prefs.getBypassedPackages();
        // Filled on this worker and handed to allApps on the main thread, where the search reads
        // it.
        List<AppInfo> loadedApps = new ArrayList<>();

        for (ApplicationInfo app : apps) {
            // FLAG_SYSTEM also stays set on updated preinstalled apps, so only user-installed apps
            // other than this app remain.
            boolean isSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean isSelfApp = app.packageName.equals(getPackageName());

            if (!isSystemApp && !isSelfApp) {
                // A failure reading one app's label or icon drops only that app.
                try {
                    String appName = pm.getApplicationLabel(app).toString();
                    String packageName = app.packageName;
                    Drawable icon = pm.getApplicationIcon(app);

                    AppInfo appInfo = new AppInfo(appName, packageName, icon);
                    // The initial flag comes from the stored set, so rows start in the saved
                    // state.
                    appInfo.isBypassed = bypassedPackages.contains(packageName);

                    loadedApps.add(appInfo);
                } catch (Exception e) {
                }
            }
        }

        // Case-insensitive order by label, so a lowercase name is not placed after all capitalised
        // ones.
        Collections.sort(loadedApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                return a.appName.compareToIgnoreCase(b.appName);
            }
        });

        // Appends rather than replaces, then finishLoad filters, builds the adapter and refreshes
        // the counter in the same main-thread step.
        runOnUiThread(() -> {
            allApps.addAll(loadedApps);
            finishLoad();
        });
    }

    private void filterApps(String query) {
        filteredApps.clear();

        // Null, empty or blank text shows every app.
        if (query == null || query.trim().isEmpty()) {
            filteredApps.addAll(allApps);
        } else {
            // Example: query " Mail " becomes "mail" and matches any app whose label or package
            // name contains it, ignoring case.
            String searchQuery = query.toLowerCase().trim();
            for (AppInfo app : allApps) {
                if (app.appName.toLowerCase().contains(searchQuery) ||
                        app.packageName.toLowerCase().contains(searchQuery)) {
                    filteredApps.add(app);
                }
            }
        }

        // Null until the first load completes, in which case only the list is updated.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadApps() {
        if (progressBar != null) {
            // Called from onCreate on the main thread, so the posted showProgress runs right away.
            runOnUiThread(this::showProgress);
        }

        // Loading is queued on the single worker; results come back through runOnUiThread in
        // loadInstalledApps.
        executorService.execute(this::loadInstalledApps);
    }

    private void openVpnSettings() {
        try {
            // Try to open VPN settings directly
            Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
            // startActivity throws when no activity handles the action, which moves on to the
            // wireless settings fallback.
            startActivity(intent);
            Toast.makeText(this, R.string.split_tunnel_find_vpn, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Fall back to wireless settings
            try {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
                Toast.makeText(this, R.string.split_tunnel_go_to_vpn, Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                // Both settings screens failed to open, so only a toast is shown.
                Toast.makeText(this, R.string.split_tunnel_manual_settings, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setupAdapter() {
        if (recyclerView == null) return;

        // A new adapter is created on each call and replaces any previous one.
        adapter = new AppsAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void showSystemSettingsGuide() {
        // The empty check and the total come from the stored set, not from allApps.
        Set<String> bypassedPackages = prefs.getBypassedPackages();

        if (bypassedPackages.isEmpty()) {
            Toast.makeText(this, R.string.split_tunnel_no_apps_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder message = new StringBuilder();
        int count = 0;
        // Lists at most five names, in allApps order. Example: with 7 bypassed packages, five
        // names are listed followed by "... and 2 more". Names come only from loaded apps, so a
        // stored package missing from the list is counted but not named.
        for (AppInfo app : allApps) {
            if (app.isBypassed) {
                if (count > 0) message.append("\n");
                message.append("• ").append(app.appName);
                count++;
                if (count >= 5) {
                    if (bypassedPackages.size() > 5) {
                        message.append("\n• ... and ").append(bypassedPackages.size() - 5).append(" more");
                    }
                    break;
                }
            }
        }

        // The message resource is formatted with the bypassed count and the bullet list; only the
        // positive button opens settings, the negative one just dismisses.
        new AlertDialog.Builder(this)
                .setTitle(R.string.split_tunnel_system_settings_title)
                .setMessage(String.format(getString(R.string.split_tunnel_system_settings_message),
                        bypassedPackages.size(), message.toString()))
                .setPositiveButton(R.string.split_tunnel_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openVpnSettings();
                    }
                })
                .setNegativeButton(R.string.split_tunnel_later, null)
                .setCancelable(true)
                .show();
    }

    private void toggleApp(AppInfo app) {
        // Flips the flag whatever state the switch reports, then persists the change: adding to
        // the stored set when it was off, removing when it was on.
        boolean wasBypassed = app.isBypassed;
        app.isBypassed = !wasBypassed;

        if (!wasBypassed) {
            prefs.addBypassedPackage(app.packageName);
        } else {
            prefs.removeBypassedPackage(app.packageName);
        }

        // The counter reflects the allApps flags, not the stored set.
        updateCounter();
    }

    private void updateCounter() {
        if (tvAppsCount == null) return;

        // Counts across all loaded apps, not just the filtered ones.
        int count = 0;
        for (AppInfo app : allApps) {
            if (app.isBypassed) count++;
        }

        // The plural form is chosen from count and count is also formatted into it, so 1 and 3 can
        // use different wording.
        String text = getResources().getQuantityString(
                R.plurals.split_tunnel_apps_bypassing, // Plural resource name
                count, // Quantity count
                count // Format argument
        );

        tvAppsCount.setText(text);
    }

    //  ViewHolder
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        TextView appName;
        TextView appPackage;
        ImageView appIcon;
        SwitchCompat appSwitch;

        public AppViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each view is looked up by name; onBindViewHolder skips any that are missing.
            appName = itemView.findViewById(Res.id(itemView.getContext(), "appName"));
            appPackage = itemView.findViewById(Res.id(itemView.getContext(), "appPackage"));
            appIcon = itemView.findViewById(Res.id(itemView.getContext(), "appIcon"));
            appSwitch = itemView.findViewById(Res.id(itemView.getContext(), "appSwitch"));
        }
    }

    // Adapter class
    public class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> {
        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(
                    Res.layout(SplitTunnelActivity.this, "row_split_app"),
                    parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
            // Positions index filteredApps, the same list getItemCount measures.
            AppInfo app = filteredApps.get(position);

            if (holder.appName != null) {
                holder.appName.setText(app.appName);
            }

            if (holder.appPackage != null) {
                holder.appPackage.setText(app.packageName);
            }

            if (holder.appIcon != null && app.icon != null) {
                holder.appIcon.setImageDrawable(app.icon);
            }

            if (holder.appSwitch != null) {
                // The old listener is removed before setChecked so reusing a recycled row does not
                // toggle the app it showed before.
                holder.appSwitch.setOnCheckedChangeListener(null);
                // The switch is on when the app is not in the bypass set.
                holder.appSwitch.setChecked(!app.isBypassed);

                holder.appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // isChecked is ignored; toggleApp flips the captured app's flag.
                        toggleApp(app);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return filteredApps.size();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets an in-progress load finish but accepts no new work.
            executorService.shutdown();
        }
    }

}

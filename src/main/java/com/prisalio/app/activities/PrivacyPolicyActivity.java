/*
 * Shows a privacy consent screen that holds the user until they accept or quit the app. On
 * creation it reads whether it was launched from onboarding, wires the views and back handling,
 * then requests the server settings. The accept button stays disabled until that request ends,
 * whether it succeeds or fails. Accepting writes a flag to the "privacy_prefs" store, which the
 * static isPrivacyAccepted reads, and replaces the task with the main screen or the paywall. The
 * choice depends on the launch source, premium state and the loaded paywall config, and back
 * presses and the close button both lead to a confirmation dialog instead of leaving.
 */
package com.prisalio.app.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.prisalio.app.R;
import com.prisalio.app.model.PaywallConfig;
import com.prisalio.app.model.SettingsResponse;
import com.prisalio.app.network.ApiClient;
import com.prisalio.app.network.ApiService;
import com.prisalio.app.utils.Prefs;
import com.prisalio.app.utils.Res;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private static final String TAG = "PrivacyPolicyActivity";
    private static final String PRIVACY_URL = "https://policy.example/privacy.html";
    private static final String PREFS_NAME = "privacy_prefs";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    /**
     * Set once in onCreate from the FROM_ONBOARDING extra; when true, accepting skips the paywall
     * check entirely.
     */
    private boolean fromOnboarding = false;

    private Button btnAccept;
    /**
     * Paywall settings taken from the settings response; stays null if the request failed or
     * returned no body, and acceptPrivacyPolicy then routes as if the paywall were off.
     */
    private PaywallConfig config;
    private boolean configLoaded = false;

    // Entry points used by the shared callback classes
    public static void onAcceptClicked(PrivacyPolicyActivity activity, View view) {
        activity.acceptPrivacyPolicy();
    }

    public static void onCloseClicked(PrivacyPolicyActivity activity, View view) {
        activity.showExitWarning();
    }

    public static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void onExitConfirmed(PrivacyPolicyActivity activity, DialogInterface dialog, int which) {
        // Closes this activity and every activity below it in the same task, the same action as
        // the dialog's close-app button.
        activity.finishAffinity();
    }

    /**
     * Both re-enable the accept button the same way the settings callbacks do, and do nothing when
     * the layout has no such button.
     */
    public static void enableAcceptOnResponse(PrivacyPolicyActivity activity) {
        if (activity.btnAccept != null) activity.btnAccept.setEnabled(true);
    }

    public static void enableAcceptOnFailure(PrivacyPolicyActivity activity) {
        if (activity.btnAccept != null) activity.btnAccept.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up from its name string through Res rather than through a generated
        // constant.
        setContentView(Res.layout(this, "activity_privacy_policy"));

        // Check if coming from onboarding
        fromOnboarding = getIntent().getBooleanExtra("FROM_ONBOARDING", false);

        // Initialize views and setup
        setupViews();
        // Registered before the network call so a back press during loading already shows the exit
        // dialog.
        setupBackPressHandler();
        // Must run after setupViews, because it disables btnAccept and its callbacks later
        // re-enable it.
        loadPaywallConfig();
    }

    private void setupViews() {
        TextView tvTitle = findViewById(Res.id(this, "tvPrivacyTitle"));
        TextView tvDescription = findViewById(Res.id(this, "tvPrivacyDescription"));
        TextView tvPoints = findViewById(Res.id(this, "tvPrivacyPoints"));
        TextView tvLearnMore = findViewById(Res.id(this, "tvLearnMore"));
        btnAccept = findViewById(Res.id(this, "btnAccept"));
        View btnClose = findViewById(Res.id(this, "btnClose"));

        // Setup clickable "Privacy Notice" text
        setupLearnMoreText(tvLearnMore);

        // Setup button listeners
        if (btnAccept != null) {
            btnAccept.setEnabled(false); // Disabled until config is loaded
            btnAccept.setOnClickListener(v -> acceptPrivacyPolicy());
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> showExitWarning());
        }
    }

    private void setupBackPressHandler() {
        // Bound to this activity's lifecycle and enabled from the start, so the default back
        // behaviour never runs on this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitWarning();
            }
        });
    }

    private void setupLearnMoreText(TextView tvLearnMore) {
        if (tvLearnMore == null) return;

        String fullText = getString(R.string.privacy_learn_more);
        String privacyNotice = getString(R.string.privacy_notice);

        SpannableString spannableString = new SpannableString(fullText);

        // Find the position of "Privacy Notice" in the full text
        int startIndex = fullText.indexOf(privacyNotice);
        // If the notice text is not found inside the full sentence, indexOf gives -1 and the
        // sentence is shown with no link at all.
        if (startIndex >= 0) {
            // Example: for a sentence "Read our Privacy Notice" and notice text "Privacy Notice",
            // start is 9 and end is 9 + 14 = 23, an exclusive end index.
            int endIndex = startIndex + privacyNotice.length();

            // Create clickable span for "Privacy Notice"
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openPrivacyUrl();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                }
            };

            // Apply styling to make "Privacy Notice" look like a link
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.accent));

            // EXCLUSIVE_EXCLUSIVE keeps the link and colour spans from growing when text is
            // inserted at either edge of the range.
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tvLearnMore.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // link would not open.
        tvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colour that would otherwise flash over the link when
        // it is tapped.
        tvLearnMore.setHighlightColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    private void loadPaywallConfig() {
        if (btnAccept != null) {
            btnAccept.setEnabled(false); // Disabled until config loads
        }

        // A new ApiService proxy is built from the shared client each time this runs.
        ApiService api = ApiClient.get().create(ApiService.class);
        Call<SettingsResponse> call = api.getSettings();
        call.enqueue(new Callback<SettingsResponse>() {
            @Override
            public void onResponse(Call<SettingsResponse> call, Response<SettingsResponse> response) {
                // A non-2xx response or a missing body leaves config as it was, which is null on
                // the first load.
                if (response.isSuccessful() && response.body() != null) {
                    SettingsResponse settings = response.body();
                    config = settings.paywallConfig;
                }
                configLoaded = true;

                // Enable accept button on UI thread
                runOnUiThread(() -> {
                    if (btnAccept != null) {
                        btnAccept.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure(Call<SettingsResponse> call, Throwable t) {
                // A failure also counts as loaded; config stays null and the user can still accept
                // and go on.
                configLoaded = true;

                // Enable accept button even on failure (fail-open)
                runOnUiThread(() -> {
                    if (btnAccept != null) {
                        btnAccept.setEnabled(true);
                    }
                });
            }
        });
    }

    private void acceptPrivacyPolicy() {
        // Save acceptance in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the in-memory value is updated at once, so
        // isPrivacyAccepted sees it immediately in this process.
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply();

        Intent intent;

        if (fromOnboarding) {
            // Coming from onboarding - go directly to MainActivity
            intent = new Intent(this, MainActivity.class);
        } else {
            // Coming from splash - check paywall logic
            Prefs prefsUtil = new Prefs(this);
            boolean isPremium = prefsUtil.isPremium();
            // The paywall opens only when the user is not premium and a loaded config has the
            // normal paywall on; for example, a null config after a failed request sends a free
            // user straight to MainActivity.
            if (!isPremium && config != null && config.normalPaywallEnabled) {
                intent = new Intent(this, PaywallActivity.class);
                intent.putExtra("from_splash", true);
            } else if (isPremium || config == null || !config.normalPaywallEnabled) {
                intent = new Intent(this, MainActivity.class);
            } else {
                // Shouldn't happen, but fallback to main
                intent = new Intent(this, MainActivity.class);
            }
        }

        // NEW_TASK with CLEAR_TASK drops every activity already in the task, so pressing back on
        // the next screen cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // Called after finish so the fade replaces the default closing animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openPrivacyUrl() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL));
            startActivity(browserIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.privacy_url_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showExitWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back presses and taps outside do nothing; only the two buttons close
        // it, and the negative one ends the task through finishAffinity.
        builder.setTitle(R.string.privacy_exit_title)
               .setMessage(R.string.privacy_exit_message)
               .setPositiveButton(R.string.privacy_exit_back, (dialog, which) -> dialog.dismiss())
               .setNegativeButton(R.string.privacy_exit_close_app, (dialog, which) -> finishAffinity())
               .setCancelable(false)
               .create()
               .show();
    }

    /**
     * Check if user has already accepted privacy policy and should skip this screen
     */
    public static boolean isPrivacyAccepted(Context context) {
        // Reads the same store and key that acceptPrivacyPolicy writes; returns false until the
        // user has accepted at least once.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }
}

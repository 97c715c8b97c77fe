/*
 * Stores the four ad unit ids in a private SharedPreferences file and reads them back on request.
 * One cached instance is shared while the application context stays the same. saveSettings writes
 * all four ids in one batch. The getters and the has/can checks read the stored values on every
 * call, so a save is visible to every later read.
 */
package com.prisalio.app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/** The AdMob unit ids from the backend settings, kept in SharedPreferences. */
public class AdsConfig {
    private static final String PREFS_NAME = "ads_config";
    private static final String KEY_BANNER = "banner_id";
    private static final String KEY_INTERSTITIAL = "interstitial_id";
    private static final String KEY_REWARDED = "rewarded_id";
    private static final String KEY_APP_OPEN = "app_open_id";

    private static AdsConfig instance;

    private final Context appContext;
    private final SharedPreferences sp;

    private AdsConfig(Context appContext) {
        this.appContext = appContext;
        sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** One instance per application object (a new Application gets a new instance). */
    public static synchronized AdsConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing by reference builds a new instance when a different application context
        // arrives, so sp never belongs to an earlier application object.
        if (instance == null || instance.appContext != app) {
            instance = new AdsConfig(app);
        }
        return instance;
    }

    /** A null id means that ad type has no unit. */
    public void saveSettings(String bannerId, String interstitialId, String rewardedId, String appOpenId) {
        // apply writes to disk in the background but updates the in-memory values at once, so the
        // getters see the new ids immediately. A null id passed to putString removes its key, and
        // that getter then returns null.
        sp.edit()
                .putString(KEY_BANNER, bannerId)
                .putString(KEY_INTERSTITIAL, interstitialId)
                .putString(KEY_REWARDED, rewardedId)
                .putString(KEY_APP_OPEN, appOpenId)
                .apply();
    }

    public String getBannerId() {
        // The null default means an id that was never saved reads as null, which TextUtils.isEmpty
        // treats like an empty string.
        return sp.getString(KEY_BANNER, null);
    }

    public String getInterstitialId() {
        return sp.getString(KEY_INTERSTITIAL, null);
    }

    public String getRewardedId() {
        return sp.getString(KEY_REWARDED, null);
    }

    public String getAppOpenId() {
        return sp.getString(KEY_APP_OPEN, null);
    }

    /**
     * Returns false for both a missing id and an empty one.
     */
    public boolean hasRewardedId() {
        return !TextUtils.isEmpty(getRewardedId());
    }

    /** True when an interstitial unit id is configured. */
    public boolean canShowInterstitial() {
        return !TextUtils.isEmpty(getInterstitialId());
    }
}

/*
 * Loads and shows Google Mobile Ads units on the ids read from AdsConfig, and holds at most one
 * interstitial and one rewarded ad in static fields. init must run first: it records the
 * application context that both preload methods need and drops any ad already held. An ad is taken
 * out of its field before it is shown, so it cannot be shown twice. Closing it starts the load of
 * the next ad.
 */
package com.prisalio.app.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Banner, interstitial and rewarded ads on the unit ids in {@link AdsConfig}. A type without a
 * unit id, or without a loaded ad, shows nothing.
 */
public class AdsManager {
    /**
     * Set by init and null until then; while it is null, both preload methods return without
     * loading.
     */
    private static Context appContext;
    private static InterstitialAd interstitialAd;
    private static RewardedAd rewardedAd;

    public interface InterstitialCallback {
        void onAdClosed();
    }

    public interface RewardedCallback {
        void onAdClosed(boolean earned);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        interstitialAd = null;
        rewardedAd = null;
        // The fields are cleared before MobileAds.initialize, so an ad held from an earlier init
        // is dropped and never shown.
        MobileAds.initialize(appContext);
    }

    /** Null when no banner unit id is configured; otherwise the banner, added and loading. */
    public static AdView createBanner(Activity activity, ViewGroup container) {
        // The unit id is read on every call, so a banner created after saveSettings uses the new
        // id.
        String unitId = AdsConfig.getInstance(activity).getBannerId();
        if (TextUtils.isEmpty(unitId)) {
            return null;
        }
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(unitId);
        // The view joins the container before loadAd, so it is already in the layout when the ad
        // arrives.
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static void destroyBanner(AdView adView) {
        if (adView == null) {
            return;
        }
        // The view is detached from whatever parent holds it before destroy, so the container no
        // longer references a destroyed view.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adView.destroy();
    }

    /** Starts loading an interstitial unless one is loaded or loading, or no unit id is set. */
    public static void preloadInterstitial() {
        if (appContext == null) {
            return;
        }
        String unitId = AdsConfig.getInstance(appContext).getInterstitialId();
        if (TextUtils.isEmpty(unitId)) {
            return;
        }
        // A held ad that is neither loaded nor loading, as after a failed load, is replaced by a
        // new one.
        if (interstitialAd != null && (interstitialAd.isLoaded() || interstitialAd.isLoading())) {
            return;
        }
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the loaded interstitial and calls back when it is closed. Without a loaded ad the
     * callback runs at once.
     */
    public static void showInterstitial(Activity activity, InterstitialCallback callback) {
        // With nothing ready, the caller goes on at once as if an ad had just closed.
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            callback.onAdClosed();
            return;
        }
        InterstitialAd ad = interstitialAd;
        // Clearing the field first stops a second showInterstitial from showing the same ad. It
        // also lets the close handler build a fresh ad.
        interstitialAd = null;
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                callback.onAdClosed();
                // The next load starts only after the caller's callback has run, once this ad has
                // closed.
                preloadInterstitial();
            }
        });
        ad.show();
    }

    /** Starts loading a rewarded ad unless one is loaded or loading, or no unit id is set. */
    public static void preloadRewarded() {
        if (appContext == null) {
            return;
        }
        String unitId = AdsConfig.getInstance(appContext).getRewardedId();
        // Unlike the interstitial check, any held rewarded ad, loaded or still loading, blocks a
        // new load. Only a failed load or a show clears the field.
        if (TextUtils.isEmpty(unitId) || rewardedAd != null) {
            return;
        }
        RewardedAd ad = new RewardedAd(appContext, unitId);
        // The ad is stored before loadAd, so a second preload during the load returns early.
        rewardedAd = ad;
        ad.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Forget the failed ad so the next preload tries again.
                if (rewardedAd == ad) {
                    // The field is cleared only while it still holds this ad, so a late failure
                    // from an ad that was replaced leaves the newer one alone.
                    rewardedAd = null;
                }
            }
        });
    }

    /**
     * Shows the loaded rewarded ad and returns true; the callback then tells whether the reward
     * was earned. Returns false when no ad is loaded, and starts a load for a later try.
     */
    public static boolean showRewarded(Activity activity, RewardedCallback callback) {
        // An ad still loading counts as unavailable. The preload below then returns early because
        // the field is set, so no second load starts.
        if (rewardedAd == null || !rewardedAd.isLoaded()) {
            preloadRewarded();
            return false;
        }
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        ad.show(activity, new RewardedAdCallback() {
            // A flag for this one showing: onUserEarnedReward sets it, and the close handler reads
            // it.
            private boolean earned;

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                earned = true;
            }

            @Override
            public void onRewardedAdClosed() {
                // Example: a close after the reward callback passes true; a close before it, or
                // without it, passes false.
                callback.onAdClosed(earned);
                preloadRewarded();
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                // A failed show reports no reward and starts loading a replacement.
                callback.onAdClosed(false);
                preloadRewarded();
            }
        });
        return true;
    }
}

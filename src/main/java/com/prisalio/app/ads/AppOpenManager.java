/*
 * Holds at most one app-open ad in a static field and shows it full screen over an activity's
 * content view. preload records the application and starts the first load. load keeps one ad
 * ready, with the loading flag stopping parallel requests. showIfAvailable hands out the held ad
 * once and starts the next load when that ad is closed.
 */
package com.prisalio.app.ads;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.appopen.AppOpenAdPresentationCallback;
import com.google.android.gms.ads.appopen.AppOpenAdView;

/** The app-open ad shown by the splash screen, on the unit id in {@link AdsConfig}. */
public class AppOpenManager {
    /**
     * Null until preload runs; until then load returns without doing anything.
     */
    private static Application application;
    private static AppOpenAd appOpenAd;
    /**
     * True from the start of a load until either load callback runs, so repeated load calls do not
     * start parallel requests.
     */
    private static boolean loading;

    public interface ShowCallback {
        void onAdClosed();
    }

    /** Keeps the application and loads with the unit id saved on an earlier run, if any. */
    public static void preload(Application app) {
        application = app;
        // Resetting both fields drops any ad held from before and clears a loading flag left set,
        // so the load below is not blocked by earlier state.
        appOpenAd = null;
        loading = false;
        load();
    }

    /** Starts loading unless an ad is loaded or loading, or no unit id is set. */
    public static void load() {
        if (application == null || loading || appOpenAd != null) {
            return;
        }
        String unitId = AdsConfig.getInstance(application).getAppOpenId();
        if (TextUtils.isEmpty(unitId)) {
            return;
        }
        // The flag is set before AppOpenAd.load, so a call that arrives before the callback is
        // turned away by the guard above.
        loading = true;
        AppOpenAd.load(application, unitId, new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loading = false;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(int errorCode) {
                        // A failure leaves appOpenAd null, so the next load call tries again.
                        loading = false;
                    }
                });
    }

    /**
     * Shows the loaded ad over the activity's content and returns true; the callback runs when it
     * is closed. Returns false when no ad is loaded.
     */
    public static boolean showIfAvailable(Activity activity, ShowCallback callback) {
        if (appOpenAd == null) {
            return false;
        }
        AppOpenAd ad = appOpenAd;
        // The field is cleared before showing, so the same ad is never shown twice and load can
        // fetch the next one.
        appOpenAd = null;
        // In this SDK version an app-open ad is presented through an AppOpenAdView.
        ViewGroup root = activity.findViewById(android.R.id.content);
        AppOpenAdView adView = new AppOpenAdView(activity);
        adView.setAppOpenAdPresentationCallback(new AppOpenAdPresentationCallback() {
            @Override
            public void onAppOpenAdClosed() {
                // The view is removed before the caller resumes, so it does not cover the next
                // screen. The load afterwards fills the slot again.
                root.removeView(adView);
                callback.onAdClosed();
                load();
            }
        });
        adView.setAppOpenAd(ad);
        // MATCH_PARENT on both axes makes the ad view cover the whole content area.
        root.addView(adView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }
}

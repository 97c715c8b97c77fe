/*
 * Carries the remote settings; the four ad ids match the four arguments of AdsConfig.saveSettings.
 */
package com.prisalio.app.model;

/** Body of GET api/settings: paywall config and AdMob unit ids. */
public class SettingsResponse {
    public PaywallConfig paywallConfig;
    public String admobBannerId;
    public String admobInterstitialId;
    public String admobRewardedId;
    public String admobAppOpenId;
}

/*
 * Wraps one private SharedPreferences file holding subscription status, onboarding and offer
 * timestamps, and the current connection. Every setter writes through apply, so later reads on the
 * same preferences see the change at once while the disk write happens in the background. Getters
 * return fixed defaults for keys never written: false, 0, true for first launch, or null.
 * hasActiveSubscription combines two keys, and the connected server is written and cleared as a
 * group of three keys.
 */
package com.prisalio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored user state: subscription, first launch, special offer, and the connected
 * server with its start time. All values live in one SharedPreferences file.
 */
public class Prefs {
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_SPECIAL_OFFER_LAST_SHOWN = "special_offer_last_shown";
    private static final String KEY_CONNECTION_START = "connection_start_time";
    private static final String KEY_SERVER_ID = "connected_server_id";
    private static final String KEY_SERVER_NAME = "connected_server_name";
    private static final String KEY_SERVER_COUNTRY = "connected_server_country";

    private final SharedPreferences sp;

    /**
     * getSharedPreferences hands every instance the same preferences object for this name, so a
     * value set through one Prefs is read by another.
     */
    public Prefs(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
        sp.edit().putString(KEY_TOKEN, token).apply();
    }

    public void setPremium(boolean premium) {
        sp.edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    public boolean isPremium() {
        return sp.getBoolean(KEY_PREMIUM, false);
    }

    /** Subscription end in milliseconds since the epoch; 0 means none. */
    public void setExpiry(long expiry) {
        sp.edit().putLong(KEY_EXPIRY, expiry).apply();
    }

    public long getExpiry() {
        return sp.getLong(KEY_EXPIRY, 0);
    }

    /** Premium counts only while the stored expiry lies in the future. */
    public boolean hasActiveSubscription() {
        // Both parts must hold: premium true with expiry 0, or with an expiry one millisecond in
        // the past, reads as inactive.
        return isPremium() && getExpiry() > System.currentTimeMillis();
    }

    /** True until setFirstLaunchCompleted is called. */
    public boolean isFirstLaunch() {
        return sp.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunchCompleted() {
        sp.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    /** 0 means the special offer was never shown. */
    public long getSpecialOfferLastShown() {
        return sp.getLong(KEY_SPECIAL_OFFER_LAST_SHOWN, 0);
    }

    public void setSpecialOfferLastShown(long time) {
        sp.edit().putLong(KEY_SPECIAL_OFFER_LAST_SHOWN, time).apply();
    }

    /** 0 means no connection start is recorded. */
    public long getConnectionStartTime() {
        return sp.getLong(KEY_CONNECTION_START, 0);
    }

    public void setConnectionStartTime(long time) {
        sp.edit().putLong(KEY_CONNECTION_START, time).apply();
    }

    public void clearConnectionStartTime() {
        // Removing the key makes getConnectionStartTime return 0 again, the same as never
        // recorded.
        sp.edit().remove(KEY_CONNECTION_START).apply();
    }

    public void setConnectedServer(String id, String name, String country) {
        // One editor for all three keys, so they are stored together in a single apply.
        sp.edit()
                .putString(KEY_SERVER_ID, id)
                .putString(KEY_SERVER_NAME, name)
                .putString(KEY_SERVER_COUNTRY, country)
                .apply();
    }

    public boolean hasConnectedServer() {
        // Only the id is checked; name and country are not consulted.
        return sp.getString(KEY_SERVER_ID, null) != null;
    }

    public String getConnectedServerId() {
        return sp.getString(KEY_SERVER_ID, null);
    }

    public String getConnectedServerName() {
        return sp.getString(KEY_SERVER_NAME, null);
    }

    public String getConnectedServerCountry() {
        return sp.getString(KEY_SERVER_COUNTRY, null);
    }

    public void clearConnectedServer() {
        sp.edit()
                .remove(KEY_SERVER_ID)
                .remove(KEY_SERVER_NAME)
                .remove(KEY_SERVER_COUNTRY)
                .apply();
    }
}

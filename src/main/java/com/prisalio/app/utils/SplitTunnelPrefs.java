/*
 * Keeps a set of package names in private SharedPreferences; each change reads a copy, edits it
 * and writes the whole set back with apply.
 */
package com.prisalio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Packages that bypass the tunnel; WgVpnService reads them when it builds the tunnel. */
public class SplitTunnelPrefs {
    private static final String PREFS_NAME = "split_tunnel_prefs";
    private static final String KEY_BYPASSED = "bypassed_packages";

    private final SharedPreferences sp;

    public SplitTunnelPrefs(Context context) {
        sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A copy; changing it does not change the stored set. */
    public Set<String> getBypassedPackages() {
        // The set returned by getStringSet must not be modified, so callers always get a new
        // HashSet; a missing key yields an empty set.
        return new HashSet<>(sp.getStringSet(KEY_BYPASSED, new HashSet<>()));
    }

    public void addBypassedPackage(String packageName) {
        Set<String> set = getBypassedPackages();
        // Adding a name already present leaves the set as it was but still rewrites it.
        set.add(packageName);
        sp.edit().putStringSet(KEY_BYPASSED, set).apply();
    }

    public void removeBypassedPackage(String packageName) {
        Set<String> set = getBypassedPackages();
        set.remove(packageName);
        sp.edit().putStringSet(KEY_BYPASSED, set).apply();
    }
}

/*
 * Holds one installed app's label, package name and icon for the split-tunnel list, with a
 * changeable bypass flag.
 */
package com.prisalio.app.model;

import android.graphics.drawable.Drawable;

/** An installed app in the split tunnel list. */
public class AppInfo {
    public String appName;
    public String packageName;
    public Drawable icon;
    /** True when the app is kept outside the tunnel. */
    public boolean isBypassed;

    /**
     * isBypassed is not set here, so it starts false and a new entry starts inside the tunnel.
     */
    public AppInfo(String appName, String packageName, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
    }
}
